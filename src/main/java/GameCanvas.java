/*
 * Runs the whole game on one full-screen canvas. A thread started by the constructor loops,
 * normally one pass per 62 ms; each pass turns queued key events into held and pressed bit masks,
 * runs the update for the screen numbered by currentScreen, then repaints that screen
 * synchronously through paint. Nearly all state is static and shared by the update and paint
 * halves; screens switch with setScreen, and an eight-entry menu stack (pushMenu, popMenu)
 * remembers which screen, item list and selection to return to. Loading screens do one step per
 * frame, chosen by screenTicks, reading packed resource files through loadResource and
 * readResource. Play runs on screen 4, where gameState picks intro text, normal play, the failure
 * message or a scripted page whose objects follow timed command lists indexed by loadLevelData;
 * settings, progress and a serialized sprite snapshot go to one record-store record.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Runnable only for the game loop in run. The Canvas callbacks (keyPressed, keyReleased,
 * showNotify, hideNotify, paint) arrive on the platform's own thread and reach the loop only
 * through static fields such as pendingPressed, pendingReleased, paused and repaintPending.
 */
public final class GameCanvas extends Canvas implements Runnable {
   /**
    * excludedCount is fixed from this array's length, so while the array is empty isAllowed returns
    * true for every id.
    */
   public static final byte[] excludedIds = new byte[0];
   /**
    * Pairs of sound index and priority, read two bytes at a time by loadSounds into
    * soundPriorities. playSoundLoop lets a new sound replace a playing one only when the new
    * sound's value here is strictly lower: sound 0 (priority 1) can cut off sound 4 (priority 4),
    * but sound 4 cannot cut off sound 0, and two sounds of equal priority never interrupt each
    * other.
    */
   public static final byte[] soundPriorityPairs = new byte[]{0, 1, 1, 2, 2, 1, 3, 2, 4, 4, 5, 3, 6, 3, 7, 3, 8, 4, 9, 3, 10, 3, 11, 3, 12, 3,
           13, 2, 14, 3, 15, 3, 16, 3, 17, 2, 18, 1, 19, 1, 20, 1, 21, 1, 22, 1, 23, 1, 24, 1, 25, 1, 26, 1, 27, 1, 28,
           2, 29, 1, 30, 1, 31, 1};
   public static final int excludedCount = excludedIds.length;
   public static int halfSize = 104;
   public static int hudY = 104;
   /**
    * Dirty bits for the next paint. Storing -1 sets all of them. The in-game pause menu paint
    * tests only bit 0x40; drawDialog and drawInfoScreen redraw on any non-zero value and then
    * clear it; script commands 121 and 122 OR in bit 4.
    */
   public static int redrawFlags = 0;
   /**
    * Non-zero tells the next paint of a cached screen to redraw its content into bufferImage
    * before blitting it. paintMenuScreen outside play, drawMessage, drawInfoScreen and
    * drawFailMessage zero it after rebuilding, so a screen is rebuilt once per change rather than
    * on every frame.
    */
   public static int rebuildFlags = 0;
   public static Sprite[] sprites;
   public static Sprite font;
   public static Sprite auxFont;
   /**
    * Number of keys of the five-key sequence in run matched so far. A wrong key sends it back to
    * 0, and once it reaches 5 the loop stops testing keys against the sequence.
    */
   public static int secretCodePos;
   public static String version = "x.x.x";
   private static String versionKey = "MIDlet-Version";
   private static String appName = "Chuk";
   public static GameCanvas instance;
   /**
    * Set by hideNotify through pauseGame and cleared by showNotify. While true, run still times
    * its passes but skips input, updates and repaints.
    */
   public static boolean paused = false;
   /**
    * Set to 2 by quietPause when play is active on screen 4, so the next state-0 frame of
    * updateGame opens the pause menu and resets it; -1 means no request.
    */
   public static int pauseRequest = -1;
   /**
    * Ends the loop in run, after which the MIDlet is destroyed; set by the exit confirmation,
    * action 32.
    */
   public static boolean exitRequested = false;
   /**
    * paint draws only when this is true and then clears it, so repaints the system asks for
    * between loop passes draw nothing, and each pass paints at most once.
    */
   public static boolean repaintPending;
   public static long frameTime;
   /**
    * Read by updateWeather to advance the thunder timer in milliseconds.
    */
   public static int frameDeltaMs = 0;
   private static long previousFrameTime = 0L;
   /**
    * -1 until the first pass stores a time, so the very first pass of the loop does not sleep.
    */
   private static long sleepEndTime = -1L;
   /**
    * 208 by 208 off-screen image created in boot step 2. It caches the background of menus,
    * messages and results, and during play it holds the pre-rendered map backdrop that renderMap
    * blits; screens shown over play, such as the pause menu and an info screen opened from it,
    * paint straight to the screen so the map survives in this image.
    */
   public static Image bufferImage;
   public static Graphics bufferGraphics;
   /**
    * Null outside paint. drawWeather and drawShopInfo draw through it, so they may only run while
    * paint is on the stack.
    */
   public static Graphics frontBuffer;      // graphics passed to paint()
   /**
    * Incremented once per update pass and never reset; blinking prompts and badges test it with
    * modulo expressions such as animTick % 8 < 4, which shows something for 4 ticks out of every
    * 8.
    */
   public static int animTick;
   /**
    * setScreen stores -1 and updateFrame increments before dispatch, so the first update of a new
    * screen sees 0. Loading screens use this value as their step number and decrement it to repeat
    * or hold a step, and their paints read the same value for the progress bar.
    */
   public static int screenTicks;
   /**
    * Screen dispatched by updateFrame and paint: 0 boot loading, 1 intro loading, 2 main menu, 4
    * play, 5 dialog, 6 pause menu, 10 level loading, 11 unload and return to the menus, 12 shop
    * loading, 13 shop, 14 submenu, 21 the Menu class screen, 23 help or about, 24 message, 25
    * results, 100 ending, 101 sound question.
    */
   public static int currentScreen;
   // Layout: [title, items..., right soft key action, left soft key action]
   /**
    * Entries equal to 61 get 0x20000 OR-ed in during updateIntroLoading step 1 when
    * Menu.isEnabled() is false. The array is changed in place, so the flag lasts for the life of
    * the class.
    */
   public static int[] mainMenu = new int[]{60, 1, 131074, 77, 61, 3, 59, 15, 4, 5, 60, 54};
   /**
    * Title 77, items 78 to 86 for the nine entries of levelIds, then soft keys 53 and 54. Action
    * 77 rewrites the hidden flags each time it opens this menu, so with unlockedLevels 3 only
    * items 78, 79 and 80 are visible.
    */
   public static int[] levelMenu = new int[]{77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 53, 54};
   /**
    * Items 7 and 9 toggle sound and vibration, 11 cycles difficulty and 14 asks to reset progress;
    * loadMenu disables 14 while fewer than two levels are unlocked, and leaving through 53 saves
    * the settings.
    */
   public static int[] optionsMenu = new int[]{3, 7, 9, 11, 14, 53, 54};
   /**
    * Opened by tryOpenPauseMenu during play. Its title is never drawn, since paintMenuItems skips
    * titles for this menu; 30 resumes, 40 and 0 open confirmation dialogs, 15 opens help and 5
    * asks to exit.
    */
   public static int[] pauseMenu = new int[]{60, 30, 40, 7, 9, 15, 0, 5, 53, 54};
   /**
    * x of the scrolling description under the difficulty menu. 218 starts it just past the right
    * edge; paintCursor moves it 3 px left per paint and puts it back at 218 once it passes -416.
    */
   public static int scrollOffset = 0;
   /**
    * Items 17, 18 and 19 start a new game at difficulty 0, 1 or 2. The menu opens with the current
    * difficulty's item selected, position difficulty + 1.
    */
   public static int[] difficultyMenu = new int[]{16, 17, 18, 19, 53, 54};
   /**
    * Menu array being shown. Flags in its entries (0x10000 disabled, 0x20000 hidden, 0x80000
    * unselectable) are changed in place by loadMenu and handleAction, so they stay in the static
    * arrays until rewritten.
    */
   public static int[] currentMenu;
   /**
    * Position in currentMenu of the highlighted item, from 1 to length - 3 in list menus; dialogs
    * reuse it as 0 or 1 for their two entries.
    */
   public static int menuSelection;
   /**
    * lineOffsets[i] counts the extra wrapped lines in items 1 to i, and lineOffsets[0] stays 0.
    * Item 1 on one line and item 2 on two lines give 0, 0, 1; paint code multiplies these by the
    * line height to push later rows down.
    */
   public static byte[] lineOffsets = new byte[40];
   public static byte lastRowOffset = 0;
   /**
    * visibleItemCount counts items without flag 0x20000; selectableItemCount counts those also
    * without 0x80000. With no selectable item, handleInput does not move the selection and
    * paintCursor draws nothing.
    */
   public static int visibleItemCount = 0;
   public static int selectableItemCount;
   /**
    * While above 0, paintCursor draws the selected label in palette 2; quietPause resets it to 0.
    */
   public static int cursorLock = 0;
   /**
    * Menu stack of up to eight entries, indexed 0 to stackTop. pushMenu records the screen, menu
    * array and selection; popMenu restores them; stackTop -1 means empty.
    */
   public static int[] savedScreens = new int[8];
   public static int[][] menuStack = new int[8][];
   public static int[] savedSelections = new int[8];
   public static int stackTop = -1;
   /**
    * True when any stacked screen is 4, as loadMenu recomputes on each load. Menu paints then draw
    * over the level straight to the screen instead of using the cached menu background.
    */
   public static boolean inGame = false;
   /**
    * Screen y of the row of item 61, written by paintMenuItems and read by paintCursor to place
    * the news badge beside that row.
    */
   public static int badgeY;
   /**
    * Set and saved when item 61 is chosen; while false, the main menu shows a blinking badge on
    * item 61 whenever Menu.hasNews() holds.
    */
   public static boolean extraVisited = false;
   /**
    * Text ids shown on the right and left soft keys, also the actions handleInput runs for those
    * keys; 60 means no label and no action.
    */
   public static int rightSoftKey = 0;
   public static int leftSoftKey = 0;
   /**
    * Lets handleMainMenuInput start the menu music once on returning to the main menu; loadMenu
    * sets it when play is on the stack, and cleanupStage sets it after popping back.
    */
   public static boolean cameFromGame = true;
   /**
    * Action ids of the open dialog: dialogMessage is its text, dialogConfirm runs from entry 0 and
    * dialogCancel from entry 1.
    */
   public static int dialogMessage = 0;
   public static int dialogConfirm;
   public static int dialogCancel = 0;
   public static long splashStartTime = 0L;
   /**
    * Image /g shown on the white boot screen; step 3 paints it into bufferImage and drops the
    * reference.
    */
   public static Image splashImage;
   /**
    * Set by intro step 15 so entering the main menu does not restart sound 22, which intro step 10
    * already started.
    */
   public static boolean suppressMenuMusic = false;
   /**
    * Running total of bytes read by readByte and readFully.
    */
   private static int bytesRead = 0;
   /**
    * Value of the loading bar; any negative value hides it. In intro loading, -2 also makes
    * drawIntro blink prompt 69 while step 11 waits for a key, and -3 hides bar and prompt.
    */
   public static int loadProgress = -1;
   public static int loadIndex;
   public static int elapsedTicks = 0;
   /**
    * Set to 80 together with sound 17 by spawnPending, and reset to 0 by prepareLevel and
    * startPage.
    */
   public static int actionCount = -1;
   public static int bankCount = -1;
   /**
    * Page scripts of the current level, read from /d13 entry levelIndex + 27; loadLevelData keeps
    * this same array as scriptData.
    */
   public static byte[] levelData;
   /**
    * Number of pages in the level script, read from its first byte.
    */
   public static int pageCount;
   /**
    * Page id per page. enterPage, activatePage and script command 35 search this array, so scripts
    * name pages by id, not by position.
    */
   public static short[] pageIds;
   /**
    * Objects per page; a page's first object index is the sum of the sizes of the pages before it.
    */
   public static byte[] pageSizes;
   public static int totalObjects;
   /**
    * objectOffsets[i] is where object i's record starts in scriptData, and the entry at
    * totalObjects is the end of the last record, so object i always ends at objectOffsets[i + 1].
    */
   public static short[] objectOffsets; // add 1 to size to hold last offsets
   public static byte[] scriptData;
   /**
    * Per-object script state, each array sized totalObjects: scriptActive while the script runs,
    * scriptTicks counted from -1 at activation, and nextScriptPos the next entry or -1 when used
    * up.
    */
   public static boolean[] scriptActive;
   public static int[] scriptTicks;
   /**
    * Object type from the level data: 1 moves the camera, 2 drives a sprite found by id, 3 owns a
    * shape sprite it creates; objectFlags bit value 1 enables per-tick moves between entries and
    * bit value 2 restarts the script when it ends.
    */
   public static byte[] objectTypes;
   public static byte[] objectFlags;
   public static int[] lastScriptPos;
   public static int[] nextScriptPos;
   /**
    * Where each object's script stops, the start of the next object's record.
    */
   public static int[] scriptEnds;
   /**
    * Per-tick x step in 1/256 pixels; moveDy holds the y step.
    */
   public static int[] moveDx;
   /**
    * Per-tick y step in 1/256 pixels, set alongside moveDx.
    */
   public static int[] moveDy;
   /**
    * boundSprites holds the sprite a type-2 object drives; objectShapes the sprite a type-3 object
    * created. Both are cleared by deactivateObject.
    */
   public static GameObject[] boundSprites;
   public static GameObject[] objectShapes;
   /**
    * The page being played covers objects pageFirstObject to pageFirstObject + pageObjectCount -
    * 1; updatePage and leavePage work on this range only.
    */
   public static int pageObjectCount;
   public static int pageFirstObject;
   /**
    * True while replaying a page already recorded in seenPages; updateCutscene then lets key bit 1
    * skip it.
    */
   public static boolean skippable;
   /**
    * When set, updatePage places the camera on this sprite minus followOffsetX and followOffsetY
    * on every tick; camera commands 11 and 12 clear it.
    */
   public static GameObject followTarget;
   public static int followOffsetX;
   public static int followOffsetY;
   /**
    * Pages already watched, each stored as (levelIndex << 8) + page + 1 so that 0 can mark a free
    * slot; level 2, page 3 is stored as 516. Saved with the settings and cleared when progress is
    * reset.
    */
   public static short[] seenPages = new short[128];
   /**
    * Camera focus saved by startPage and given back by resumePlay.
    */
   public static GameObject savedFocusSprite = null;
   /**
    * Height in pixels of each black bar during a page; updateCutscene grows it 2 px per frame up
    * to 16, and viewTop and clipHeight follow it.
    */
   public static int letterboxSize;
   /**
    * While true, updatePage skips the sprite refresh and animation advance, so scripts can run
    * many ticks per frame without drawing.
    */
   public static boolean fastForwarding;
   /**
    * Closing-bar step of a skipped page, 0 to 10, advanced by finishCutscene and read by
    * drawTransition.
    */
   public static int transitionStep = -1;
   /**
    * Camera saved when a page is skipped; drawTransition draws the map from this position while
    * the bars close.
    */
   public static int savedCameraX = 0;
   public static int savedCameraY = 0;
   /**
    * Info screen state: infoPage is the page shown, infoPageCount the number of pages and infoMode
    * 0 for help or 1 for the about text.
    */
   public static int infoPage;
   public static int infoPageCount;
   public static int infoMode;
   /**
    * Title text per help page; drawHelpPage has a case for each of the five pages.
    */
   public static final int[] helpTitleIds = new int[]{334, 339, 347, 350, 353};
   /**
    * drawHelpTopic sets it false for a measuring pass over drawHelpPage and true for the drawing
    * pass.
    */
   public static boolean showText = false;
   public static int helpAnimFrame;
   /**
    * Current objective object. updateActiveAction ends it once the condition chosen by params[2]
    * holds, spawns params[4] coins and may enter page params[5].
    */
   public static GameObject activeAction;
   public static long eventTime;
   /**
    * While set, renderScreen draws a speech bubble with text id params[1] of this object.
    */
   public static GameObject messageSource;
   public static long warningTime;
   public static long cooldown2;
   /**
    * Object created in intro step 8; its action is set to 36 whenever an objective ends without
    * entering a page.
    */
   public static GameObject hudPrompt;
   /**
    * Set to 3000 ms each time an objective ends with hudPrompt's action set to 36.
    */
   public static long actionTimeout;
   public static long freezeTime;
   /**
    * Sprite the camera tracks in modes 0 and 1; null stops tracking in those modes.
    */
   public static GameObject focusSprite;
   /**
    * 0 follows focusSprite with offsets and scroll locks, 1 moves between fixed zones, 2 eases
    * once toward the centre target and then returns to 0 tracking activeActor, 3 keeps easing
    * toward that target.
    */
   public static byte cameraMode;
   /**
    * Pixel offset from the centred position used by camera modes 2 and 3; with no focus sprite
    * they give the map point to centre on.
    */
   public static int centerOffsetX;
   public static int centerOffsetY;
   /**
    * followFocus does nothing until startPhase sets this.
    */
   public static boolean cameraEnabled = false;
   /**
    * Where followFocus keeps the focus sprite once settled: screen x 104 - focusOffsetX and screen
    * y 120 - focusOffsetY.
    */
   public static int focusOffsetX = 0;
   public static int focusOffsetY = 0;
   /**
    * Top-left, in 1/256 px, of the zone followTargetByZone used last; -1 forces a jump on its
    * first call.
    */
   public static int cameraZoneX = -1;
   public static int cameraZoneY = -1;
   public static boolean loaded = false;
   public static GameObject pendingEvent = null;
   /**
    * 0 to 2; indexes the scale tables, attemptBonus rows and the difficulty text of loadLabel.
    */
   public static int difficulty = 0;
   public static int hintTimer = 0;
   public static int itemOffset = 0;
   /**
    * Points per counted item by difficulty for the results rows: scaleA multiplies pickupCount,
    * scaleB countB, scaleC countC, scaleD countD and scaleE countE. On difficulty 1, twelve
    * pickups score 12 x 15 = 180.
    */
   public static final int[] scaleA = new int[]{10, 15, 20};
   public static final int[] scaleB = new int[]{20, 25, 30};
   public static final int[] scaleC = new int[]{30, 35, 40};
   public static final int[] scaleD = new int[]{40, 45, 50};
   public static final int[] scaleE = new int[]{50, 75, 100};
   /**
    * Bonus by difficulty (row) and attempts (column, capped at 5): difficulty 0 after two failed
    * attempts earns 100, and after five or more earns 0.
    */
   public static final int[][] attemptBonus = new int[][]{{500, 250, 100, 0, 0, 0}, {500, 500, 400, 200, 0, 0}, {500, 500, 500, 400, 200, 0}};
   /**
    * Palette for the player sheet, taken from playerPalettes for the level being loaded.
    */
   public static int playerPalette = 0;
   /**
    * Phase within screen 4: 0 play, 4 intro text pages, 11 failure message, 110 running page, 111
    * page finished, 112 page skipped with closing bars.
    */
   public static int gameState;
   public static int pendingState = -1;
   /**
    * Frame counter of the failure message and the ending.
    */
   public static int tickCount;
   /**
    * One more than the highest levelIds position reached; the level menu shows this many levels
    * and options item 14 needs at least 2. Saved as a byte.
    */
   public static int unlockedLevels = 1;
   /**
    * Level being loaded or played, 0 to 8; indexes the per-level tables and /d13 entries
    * levelIndex + 9, + 18 and + 27.
    */
   public static int levelIndex = -1;
   /**
    * Level last started from loading stage 15, or -1; the results screen and shop read it to pick
    * rows and slots.
    */
   public static int playedLevel = -1;
   /**
    * Player object created from the layout record of type 2.
    */
   public static GameObject activeActor;
   /**
    * Its x and y are minus the view's top-left in 1/256 pixels, so a world x appears at screen x
    * (x + camera.x) >> 8; camera.x -25600 shows the map from x 100.
    */
   public static GameObject camera;
   /**
    * Colour painted behind the map and in the letterbox bars.
    */
   public static int fillColor = 0;
   /**
    * Effect values written by script commands 110 to 113; command 113 also takes a centre point
    * from its pixel arguments.
    */
   public static int effectTime;
   public static int effectRadius;
   public static int effectRate;
   public static int effectCenterX;
   public static int effectCenterY;
   /**
    * Title card: bannerText is shown while banner counts down one per play frame; bannerIcon -1
    * means no icon, and textOffsetX slides the text left by bannerSlideStep per paint.
    */
   public static byte[] bannerText;
   public static int banner;
   public static int bannerIcon;
   public static int textOffsetX;
   public static int bannerSlideStep;
   public static final int[] stepTable = new int[]{262144, 128, 512, 8, 2, 262144};
   public static int resetFlag = 0;
   public static int frameCount = 0;
   /**
    * Key bits handleInput expects in order; each is a single bit from mapKey, and 262144 is the
    * one it gives KEY_STAR.
    */
   public static final int[] comboMasks = new int[]{262144, 2, 8, 512, 128, 262144};
   public static int comboPos = 0;
   /**
    * Frames left to enter the next key of comboMasks; handleInput restarts the sequence when it
    * runs out.
    */
   public static int comboTimeout = 0;
   public static int startHealth = -1;
   public static int letterboxOffset;
   public static byte[] effectData;
   /**
    * Counted down once per camera update while positive.
    */
   public static int cameraDelay;
   public static int effectY;
   /**
    * shakeX and shakeY count down one per camera update; strength n shakes by n/2 px (n << 7 in
    * 1/256 px) with the sign set by parity, and shakeOffsetX/Y remember the offset so the next
    * update takes it back.
    */
   public static byte shakeX;
   public static byte shakeY;
   public static int shakeOffsetX;
   public static int shakeOffsetY;
   /**
    * Screen rectangle the level is drawn in; letterboxing raises viewTop and lowers clipHeight
    * from 208.
    */
   public static int viewLeft = 0;
   public static int viewTop = 0;
   public static int clipW = 208;
   public static int clipHeight = 208;
   /**
    * Text of the message screen, and whether its first update saves the settings.
    */
   public static int messageTextId;
   public static boolean saveOnMessage;
   public static boolean busy = false;
   /**
    * Index into textPages[levelIndex] of the intro page shown while gameState is 4.
    */
   public static int introPage;
   /**
    * One row per level: entry 0 is the heading drawPagedText shows above every page, and introPage
    * picks the body text, starting at entry 0.
    */
   public static final int[][] textPages = new int[][]{new int[]{306, 307, 308}, new int[]{309, 310}, new int[]{311, 312}, new int[]{313, 314}, new int[]{315, 316}, new int[]{319, 320}, new int[]{323, 324}, new int[]{327, 328}, new int[]{331, 332}};
   /**
    * Scroll state of an intro page taller than its panel: slideY moves up 1 px per paint from 169
    * and restarts after 141 + text height paints.
    */
   public static int slideY = 169;
   public static int slideTimer = 0;
   /**
    * playerPalettes and levelTypes both have nine entries, the same count as levelIds.
    */
   public static final int[] playerPalettes = new int[]{0, 0, 0, 1, 1, 2, 2, 0, 1};
   /**
    * 0, 1 or 2 per level; chooses the music, player and companion setup, the sprite sheets loaded,
    * the /d10 backdrop entry and which shop slots isAccessible offers.
    */
   public static final int[] levelTypes = new int[]{2, 2, 2, 1, 1, 0, 0, 2, 1};
   public static final int[] paletteColors = new int[]{8640241, 16777215, 9891071};
   /**
    * Per level; -1 makes updateCamera clamp the camera horizontally to the map.
    */
   public static final int[] scrollLocked = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
   public static final int[] timeLimits = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 60, -1, -1, -1};
   /**
    * Maps level-menu positions to level indices; enterScene finds a scene's position here to
    * unlock levels.
    */
   public static final int[] levelIds = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
   public static int elapsed;
   public static int loadedLevelType = -1;
   /**
    * Layout records from /d13 entry levelIndex + 18; scanned by loading stage 3 for the sheets
    * they need and built into objects by loadLevel.
    */
   public static byte[] layoutData;
   /**
    * Map size in 16-pixel tiles, read from /d13 entry levelIndex + 9; clearLevelData sets both to
    * -1.
    */
   public static int mapWidth;
   public static int mapHeight;
   /**
    * Tile column used by loadLevel's tile reload to add a second copy of tiles lying past it.
    */
   public static int scrollLimit;
   /**
    * When set, loadLevel places the player at savedPlayerX and savedPlayerY facing
    * savedPlayerDirection, after its reset.
    */
   public static boolean restorePosition = false;
   public static int savedPlayerX;
   public static int savedPlayerY;
   public static int savedPlayerDirection;
   /**
    * restoreSaved makes loadLevel reapply the saved sprite snapshot and stats; saveAfterLoad makes
    * it take a checkpoint once the level is built.
    */
   public static boolean restoreSaved = false;
   public static boolean saveAfterLoad = false;
   /**
    * Level chosen in the level menu while a save exists, started by confirm action 28.
    */
   public static int pendingLevel;
   /**
    * Loading tip, one of texts 93 to 133; tipSubtitle is drawn right-aligned under it when not
    * null.
    */
   public static byte[] tipText;
   public static byte[] tipSubtitle;
   public static long loadStartTime;
   /**
    * levelIds position unlocked by the last enterScene, or -1; the loading screen then adds a
    * heading naming it.
    */
   public static int newlyUnlockedLevel;
   /**
    * Which of sprite slots 0 to 39 the level needs: loading stage 1 sets fixed ones, stage 3 adds
    * those the layout names, and later stages load only slots that are enabled and still empty.
    */
   public static boolean[] spriteEnabled = new boolean[40];
   /**
    * Stage 14 sets it when no save is being restored; stage 15 then enters page 1 instead of
    * showing the intro pages.
    */
   public static boolean newGame = false;
   public static boolean layoutChanged = false;
   public static boolean scriptRunning;
   public static int objectCount;
   public static int highestRow = 0;
   public static int rowBase = 0;
   public static int failTextId;
   public static boolean extraPageShown;
   public static boolean buyDialogOpen = false;
   public static boolean shopFromMenu = false;
   public static int activeSlot = 0;
   public static final int[][] upgradeTable = new int[][]{new int[]{398, 412, 0, 0, 15, -1, -1, -1, -1, -1, 2000, -1, -1, -1, -1, 88, 2}, new int[]{407, 421, 171, 0, 5, -1, -1, -1, -1, -1, 3000, -1, -1, -1, -1, 88, 2}, new int[]{411, 425, 57, 1, 80, 25, 0, 44, 0, 13, 0, -1, -1, -1, -1, 60, 2}, new int[]{405, 419, 31, 1, 20, 20, 0, 5, 0, 2, 1500, -1, -1, -1, -1, 88, 0}, new int[]{399, 413, 0, 2, 30, -1, -1, -1, -1, -1, 2000, -1, -1, -1, -1, 88, 2}, new int[]{405, 419, 201, 3, 20, 20, 0, 5, 0, 2, 2000, -1, -1, -1, -1, 88, 1}, new int[]{403, 417, 55, 5, 60, 20, 0, 83, 0, 8, 2500, 83, 84, 83, 84, 60, 1}, new int[]{402, 416, 53, 7, 35, 20, 0, 83, 0, 4, 3000, 79, 80, 81, 82, 60, 1}, new int[]{408, 422, 171, 6, 10, -1, -1, -1, -1, -1, 2500, -1, -1, -1, -1, 88, 2}};
   public static int shopSlotCount = 0;
   /**
    * One byte per upgradeTable row. This must stay below upgradeTable, because static
    * initializers run in textual order and the table would still be null here.
    */
   public static byte[] upgradeLevels = new byte[upgradeTable.length];
   public static int cooldown;
   public static int shopState;
   public static GameObject playerSprite;
   public static GameObject selectorSprite;
   public static GameObject targetSprite;
   public static GameObject shopkeeperSprite;
   public static int spawnX = 88;
   public static int spawnY = 180;
   public static boolean shopBackdropDirty = false;
   public static int shopLevelIndex = -1;
   public static GameObject[] buildings = new GameObject[50];
   public static GameObject[] doorList = new GameObject[25];
   public static GameObject[] bulletSprites = new GameObject[25];
   public static GameObject[] enemyList = new GameObject[100];
   public static GameObject[] itemSprites = new GameObject[100];
   public static GameObject[] switchList = new GameObject[25];
   public static GameObject[] doorSprites = new GameObject[1];
   public static GameObject[] itemList = new GameObject[50];
   public static GameObject[] coinList = new GameObject[50];
   public static GameObject[] particleSprites = new GameObject[10];
   public static GameObject bossSprite = null;
   public static GameObject[] gateList = new GameObject[10];
   public static GameObject[] effectEntities = new GameObject[50];
   public static GameObject bossA = null;
   public static GameObject bossActor = null;
   public static GameObject keyActor = null;
   public static GameObject[] activeSprites = new GameObject[200];
   public static int activeSpriteCount = 0;
   public static GameObject[] staticSprites = new GameObject[128];
   public static int staticCount = 0;
   public static int deferredCount = 0;
   public static GameObject[] deferredSprites = new GameObject[50];
   public static int hudCount = 0;
   public static GameObject[] hudSprites = new GameObject[10];
   public static GameObject[] actorSlots = new GameObject[328];
   public static boolean deferring;
   public static int[] drawOrder = new int[200];
   public static int[] sortIndex = new int[200];
   public static int[] sortKeys = new int[200];
   public static int tileCount;
   public static int tileSpriteCount;
   public static byte[] tileSheet = new byte[100];
   public static short[] tileSpriteIndex = new short[100];
   public static byte[] tileDrawLayer = new byte[100];
   public static short[] tileX = new short[100];
   public static short[] tileY = new short[100];
   public static boolean[] tileCollected = new boolean[100];
   public static GameObject[] tileSprites = new GameObject[25];
   public static short[] cellEntries;
   public static short[] cellStart;
   public static int[] layerTileCounts = new int[3];
   public static short[][] layerTiles = new short[3][50];
   /**
    * This is the same array as layerTiles[2], not a copy. Writes through either name are seen
    * by both, and replacing layerTiles[2] would break the link.
    */
   public static short[] backLayerTiles = layerTiles[2];
   public static int lastCellX;
   public static int lastCellY;
   public static int gridCols;
   public static int gridRows;
   public static int saveHeaderSize = 236;
   public static boolean loadFinished = false;
   public static boolean saveEnabled = true;
   public static byte[] savedSprites;
   public static byte savedLevel = -1;
   public static int[] snowX;
   public static int[] snowY;
   public static int[] snowSpeed;
   public static int[] streakX;
   public static int[] streakY;
   public static int weatherIntensity = 0;
   public static int weatherTarget = 0;
   public static int weatherTimer = 0;
   public static int thunderCountdown = 8;
   public static int weatherThreshold = 48;
   public static int thunderIntervalSeconds = 10;
   public static Random random = new Random();
   public static short[] levelData2;
   public static int[] spriteFrameRefs;
   public static boolean soundEnabled = true;
   public static boolean vibrationEnabled = true;
   public static int currentSoundId = -2;
   public static byte[][] soundData;
   public static int[] soundTypes;
   public static Player currentPlayer;
   public static long lastVibrateTime = 0L;
   public static byte[] soundPriorities;
   public static String[] soundMimeTypes = new String[]{"audio/x-wav", "audio/midi", "audio/amr"};
   public static final byte[] soundHeaderBytes = new byte[]{82, 77, 35};
   public static boolean soundDisabled = false;
   public static int inputLockTicks;
   public static int heldKeys;
   public static int pressedKeys;
   public static int prevHeldKeys;
   public static int keyHoldTicks = 0;
   public static int doubleTapTimer = -1;
   public static int doubleTapKey;
   public static boolean doubleTapped = false;
   private static int pendingPressed;
   private static int pendingReleased;
   public static int[] keyBuffer = new int[32];
   public static int keyWriteIndex = 0;
   public static int keyCount = 0;
   public static byte[][] textData = new byte[2][];
   public static short[][] textOffsets = new short[2][];
   public static String currentResource;
   public static int[] resourceOffsets;
   public static int resourceCount;
   public static byte[][] resourceCache;
   public static boolean timerSuspended = true;
   public static long lastFrameTime = 0L;
   public static long playStartTime = 0L;
   public static int playTime = 0;
   public static int savedPlayTime = 0;
   public static boolean endingPending;
   public static int score = 0;
   public static boolean savePending = false;
   public static int money = 0;
   public static int savedMoney = 0;
   public static boolean instantTally = false;
   public static short pickupCount;
   public static short countB;
   public static short countC;
   public static short countD;
   public static short countE;
   public static short attempts;
   public static short bonus;
   public static short savedPickupCount;
   public static short savedCountB;
   public static short savedCountC;
   public static short savedCountD;
   public static short savedCountE;
   public static short savedBonus;
   public static short healthBonus;
   public static short resultsStep;
   public static int rowSlideX;
   public static int resultsRowY;
   public static int resultsOffsetY;
   public static int rowStartX;
   public static int resultsPage = 0;

    public static int labelVariant;
   public GameCanvas() {
      this.setFullScreenMode(true);
      Display.getDisplay(GloftCHUK.getInstance()).setCurrent(this);
      instance = this;
      (new Thread(this)).start();
   }

   private static GameCanvas getInstance() {
      return instance;
   }

   public final void showNotify() {
      onResume();
   }

   private static void onResume() {
      Thread.yield();
      paused = false;
      redrawFlags = -1;
      resetInput(5);

      // stackTop starts at -1, so it is checked before indexing the eight-entry savedScreens.
      if(stackTop >= 0 && savedScreens != null && savedScreens[stackTop] == 6) {
         rebuildFlags = -1;
      }

      if (getScreen() == 5) {
         menuSelection = 1;
      }

   }

   public final void hideNotify() {
      Thread.yield();
      // MicroEmulator sends hideNotify after showNotify when the current canvas is set again
      // (startApp does so): a canvas that is still shown is not paused.
      if (isShown()) {
         return;
      }
      pauseGame();
   }

   public final void activate() {
      Display.getDisplay(GloftCHUK.getInstance()).setCurrent(this);
   }

   private static void pauseGame() {
      paused = true;
      quietPause();
   }

   /**
    * The pause without the run-loop freeze: the in-game pause menu keeps the loop running.
    */
   private static void quietPause() {
      redrawFlags = -1;
      stopSound();
      resetInput(3);
      cursorLock = 0;
      switch(getScreen()) {
      case 2:
      case 6:
         return;
      case 4:
         // On screen 4, pauseRequest is set to 2 only when isPlayActive() holds.
         if(isPlayActive()) {
            pauseRequest = 2;
         }
         break;
      default:
         break;
      }
   }

   public static void shutdown() {
      stopSound();
      if(loadFinished && saveEnabled) {
         syncSettings(true);
      }

   }

   public final void run() {
      setScreen(0);
      Sprite.init();

      while(!exitRequested) {
         frameTime = System.currentTimeMillis();
         boolean sleepAllowed = true;
         // These states run without the frame-rate sleep. States 0 and 1 only skip it unless
         // screenTicks is 1 or loadProgress is -2 respectively.
         if(currentScreen == 21 || currentScreen == 10 || currentScreen == 0 && screenTicks != 1 || currentScreen == 1 && loadProgress != -2) {
            sleepAllowed = false;
         }

         if(sleepEndTime < 0L) {
            sleepAllowed = false;
         }

         if(sleepAllowed) {
            // Caps the frame rate at one frame every 62 ms
            try {
               long sinceFrame = frameTime - sleepEndTime;
               if(sinceFrame < 62L) {
                  Thread.sleep(62L - sinceFrame);
               } else {
                  Thread.sleep(10L);
               }
            } catch (Exception sleepError) {
            }
         }

         // The time is read again after the sleep, so sleepEndTime and frameDeltaMs reflect the
         // moment the frame actually starts.
         frameTime = System.currentTimeMillis();
         sleepEndTime = frameTime;
         // frameDeltaMs is the number of milliseconds between the starts of two consecutive loop
         // passes, including the sleep.
         frameDeltaMs = (int)(frameTime - previousFrameTime);
         previousFrameTime = frameTime;
         Thread.yield();
         if(paused) {
            continue;
         }

         updateInput();
         // repaintPending is false only while updateFrame runs.
         repaintPending = false;
         updateFrame();
         repaintPending = true;
         this.repaint();
         this.serviceRepaints();
         if(currentScreen == 4 && isPlayActive()) {
            // Setting the start 1 ms in the past makes playTime at least 1 below, so this start-up
            // branch is not taken again on the next frame.
            if(playTime == 0) {
               playStartTime = System.currentTimeMillis() - 1L;
            }

            // After a pause, shift the start time so the paused span is not counted
            if(timerSuspended) {
               if(playTime != 0) {
                  playStartTime += System.currentTimeMillis() - lastFrameTime;
               }

               timerSuspended = false;
            }

            // Remembers the last counted moment so that the length of a later suspension can be
            // added to playStartTime.
            lastFrameTime = System.currentTimeMillis();
            playTime = (int)(System.currentTimeMillis() - playStartTime);
         } else {
            // Any frame outside state 4, or before isPlayActive() holds, suspends the play
            // timer.
            timerSuspended = true;
         }

         // Matches a five-key sequence, one key bit index per byte of the constant
         if(secretCodePos < 5 && pressedKeys != 0) {
            // With secretCodePos = 0 this reads the byte at bit 32, and with secretCodePos = 4 the
            // lowest byte.
            if((pressedKeys & 1 << (int)(77326780163L >> ((4 - secretCodePos) << 3) & 255L)) != 0) {
               ++secretCodePos;
            } else {
               secretCodePos = 0;
            }
         }
      }

      // The loop ends only when exitRequested becomes true, and then the MIDlet is destroyed.
      GloftCHUK.getInstance().destroyApp(true);
   }

   private static void updateFrame() {
      try {
         ++animTick;
         ++screenTicks;
         switch (currentScreen) {
            case 0: {
               updateBootLoading();
               break;
            }
            case 1: {
               updateIntroLoading();
               break;
            }
            case 2: {
               handleMainMenuInput();
               break;
            }
            case 4: {
               updateGame();
               break;
            }
            case 5: {
               handleDialogInput();
               break;
            }
            case 6: {
               handleSubMenuInput();
               break;
            }
            case 10: {
               updateLevelLoading();
               break;
            }
            case 11: {
               cleanupStage();
               break;
            }
            case 12: {
               updateShopLoading();
               break;
            }
            case 13: {
               updateShop();
               break;
            }
            case 14: {
               handleSubMenuInput();
               break;
            }
            case 21: {
               Sprite.trimBuffer();
               int action = 0;
               if ((pressedKeys & 32768) != 0) {
                  action = 26;
               } else if ((pressedKeys & 65536) != 0) {
                  action = 25;
               } else if ((pressedKeys & 16416) != 0) {
                  action = 25;
               } else if ((pressedKeys & 1028) != 0) {
                  action = 21;
               } else if ((pressedKeys & 2304) != 0) {
                  action = 32;
               } else if ((pressedKeys & 4112) != 0) {
                  action = 23;
               } else if ((pressedKeys & 8256) != 0) {
                  action = 24;
               }
               if (Menu.processAction(action)) {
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
               updateInfoScreen();
               break;
            }
            case 24: {
               updateMessage();
               break;
            }
            case 25: {
               updateResults();
               break;
            }
            case 100: {
               updateEnding();
               break;
            }
            case 101: {
               askSoundSetting();
               break;
            }
         }
      } catch (Exception ex) {
      }
   }


    // ─── Rendering ────────────────────────────────────────────────────────────
    public final synchronized void paint(Graphics graphics) {
        if (!repaintPending) return;
        repaintPending = false;
        frontBuffer = graphics;
        try {
            switch (currentScreen) {
                case 0:   drawBootLoading(graphics);    break;
                case 100: drawEnding(graphics);     break;
                case 101: drawSplash(graphics);      break;

                case 10:  drawLevelIntro(graphics);  break;

                case 1:   drawIntro(graphics);       break;
                case 5:   drawDialog(graphics);        break;

                case 11:  drawCleanupProgress(graphics);  break;

                case 23:  drawInfoScreen(graphics);       break;
                case 24:  drawMessage(graphics);     break;
                case 25:  drawResults(graphics);     break;
                case 13:  drawShop(graphics);       break;
                case 14:  {
                    paintMenuScreen(graphics);
                    break;
                }

                case 6:
                case 2:
                    paintMenuScreen(graphics);
                    break;

                case 12:  drawShopLoading(graphics); break;

                case 21:  Menu.paint(graphics); break;

                case 4: {
                    renderScreen(graphics);
                    break;
                }
                default:
                    break;
            }
        } catch (Exception ignored) {}

        frontBuffer = null;
    }

    private static void setScreen(int newScreen) { currentScreen = newScreen; screenTicks = -1; }
    private static int getScreen() { return currentScreen; }

    private static void pushMenu() {
        stackTop++;
        savedScreens[stackTop]    = currentScreen;
        menuStack[stackTop]      = currentMenu;
        savedSelections[stackTop] = menuSelection;
        menuSelection = 1;
        screenTicks   = 0;
    }

    private static void popMenu() {
        currentScreen = savedScreens[stackTop];
        loadMenu(menuStack[stackTop], savedSelections[stackTop]);
        stackTop--;
        screenTicks = 0;
    }

    private static void resetStack() { stackTop = -1; screenTicks = 0; }

    private static void openMenu(int[] menu) { pushMenu(); loadMenu(menu, 1); }

    private static int indexOfItem(int[] items, int target) {
        for (int i = 1; i < items.length - 2; i++)
            if ((items[i] & 0xFFFF) == target) return i;
        return -1;
    }

    // Item flags: 0x10000 disabled, 0x20000 hidden, 0x80000 not selectable.
    private static void loadMenu(int[] itemIds, int selectedIdx) {
        comboPos = 0; comboTimeout = 0; inGame = false;

        // inGame is true when any screen on the stack, including the entry popMenu is restoring,
        // is screen 4.
        for (int i = 0; i <= stackTop; i++) {
            if (savedScreens[i] == 4) {
                inGame = true;
                cameFromGame = true;
                break;
            }
        }

        if (itemIds == optionsMenu) {
            int idx = indexOfItem(itemIds, 14);
            if (idx == -1 || unlockedLevels >= 2) itemIds[idx] &= ~0x90000;
            else itemIds[idx] |= 0x90000;
        }

        if (itemIds == mainMenu) {
            int idx = indexOfItem(itemIds, 2);
            if (idx != -1) {
                if (savedLevel == -1) itemIds[idx] |= 0x20000;
                else { itemIds[idx] &= ~0x20000; if (selectedIdx == 1) selectedIdx = idx; }
            }
            idx = indexOfItem(itemIds, 77);
            if (idx != -1) {
                if (unlockedLevels >= 2) itemIds[idx] &= ~0x90000;
                else itemIds[idx] |= 0x90000;
            }
            idx = indexOfItem(itemIds, 59);
            if (idx != -1) {
                if (savedLevel == -1 && unlockedLevels == 1) itemIds[idx] |= 0x20000;
                else { itemIds[idx] &= ~0x20000; if (selectedIdx == 1) selectedIdx = idx; }
            }
        }

        for (int i = 0; i < lineOffsets.length; i++) lineOffsets[i] = 0;
        lastRowOffset = 0;

        int[] pixelWidths = new int[40];
        currentMenu     = itemIds;
        menuSelection   = selectedIdx;
        visibleItemCount    = 0;
        selectableItemCount = 0;

        for (int i = 1; i <= currentMenu.length - 3; i++) {
            int id = currentMenu[i];
            if ((currentMenu[i] & 0x20000) != 0 && (id & 0xFFFF) == 61) continue;
            byte[] label = loadLabel(id & 0xFFFF);
            lineOffsets[i] = (byte)(lineOffsets[i - 1] + (Sprite.countSegments(label, 0, label.length, 10, pixelWidths) - 1));
            if ((currentMenu[i] & 0x20000) == 0) {
                visibleItemCount++;
                if ((currentMenu[i] & 0x80000) == 0) {
                    selectableItemCount++;
                    // lastRowOffset ends as the line offset of the last visible, selectable item.
                    lastRowOffset = lineOffsets[i];
                }
            }
        }

        // Skips hidden or unselectable items (0xA0000), wrapping back to 1. The selectableItemCount
        // guard keeps this loop from spinning forever on a menu with nothing to select.
        if (selectableItemCount > 0)
            while ((currentMenu[menuSelection] & 0xA0000) != 0)
                if (++menuSelection > currentMenu.length - 3) menuSelection = 1;

        rightSoftKey = currentMenu[currentMenu.length - 2];
        leftSoftKey  = currentMenu[currentMenu.length - 1];
    }

    private static void paintFooter(Graphics graphics) {
        graphics.setClip(0, 196, 208, 12);
        if (inGame) {
            graphics.setColor(fillColor);
            graphics.fillRect(0, 208, 208, 0);
        } else {
            sprites[42].setPalette(0);
            sprites[42].drawFrame(graphics, 0, 104, 104, 0);
            font.setPalette(0);
            font.drawText(bufferGraphics, getText(75), 104, 192, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    private static void paintSoftKeys(Graphics graphics, int rightKey, int leftKey) {
        if (leftKey != 60) {
            auxFont.setPalette(0);
            if ((currentScreen == 2 || currentScreen == 23) && !inGame || (currentScreen == 14 && currentMenu == difficultyMenu))
                auxFont.setPalette(4);
            auxFont.drawText(graphics, getText(leftKey), 3, 205, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (rightKey != 60) {
            auxFont.setPalette(0);
            if ((currentScreen == 2 || currentScreen == 23) && !inGame || (currentScreen == 14 && currentMenu == difficultyMenu))
                auxFont.setPalette(4);
            auxFont.drawText(graphics, getText(rightKey), 205, 205, Graphics.RIGHT | Graphics.BOTTOM);
        }
        auxFont.setPalette(0);
    }

    private static void paintMenuItems(Graphics graphics) {
        if (currentMenu == mainMenu)
            sprites[8].drawFrame(graphics, 19, 104, 104, 0);

        font.lineGap = 1;
        // Each visible item after the first adds 12 px, and each extra wrapped line adds one line
        // height. For example, 4 visible items, lastRowOffset 1 and a glyph height of 10 with
        // lineGap 1 give 36 + 11 = 47, so y = 102 - 23 - 12 = 67.
        int totalHeight = (visibleItemCount - 1) * 12 + lastRowOffset * (font.lineGap + (font.glyphInfo[0] & 0xFF));
        int y = 102 - (totalHeight / 2) - 12;
        if (inGame)
            y = viewTop + (clipHeight / 2) - (totalHeight / 2) - 12;

        if (currentMenu != mainMenu && currentMenu != pauseMenu) {
            if ((currentMenu[0] & 0xFFFF) != 60) {
                drawBanner(graphics, y - 32, 30, -3004672, -181746, 16777215);
                font.setPalette(0);
                font.drawText(graphics, loadLabel(currentMenu[0] & 0xFFFF), 104, y - 16, Graphics.HCENTER | Graphics.VCENTER);
            }
            drawBanner(graphics, y, totalHeight + 24, -847151431, -843467302, 16777215);
        }

        int count = currentMenu.length - 3;
        int globalRow = 1;
        for (int i = 1; i <= count; i++) {
            int id = currentMenu[i];
            if ((id & 0x20000) != 0) continue;
            int style = 0;
            if ((id & 0x10000) != 0) style = 2;
            else if ((id & 0xFFFF) == 61) style = 3;
            font.setPalette(style);
            int rowSpan = lineOffsets[i] - lineOffsets[i - 1];
            if (rowSpan == 0) {
                font.drawText(graphics, loadLabel(id & 0xFFFF), 104,
                        y + globalRow * 12 + lineOffsets[i] * (font.lineGap + font.glyphInfo[0] & 0xFF), Graphics.HCENTER | Graphics.VCENTER);
                graphics.setClip(0, 0, 208, 208);
            } else {
                font.drawTextBlock(graphics, loadLabel(id & 0xFFFF), 104,
                        y + globalRow * 12 + lineOffsets[i - 1] * (font.lineGap + font.glyphInfo[0] & 0xFF)
                                + rowSpan * (font.lineGap + font.glyphInfo[0] & 0xFF) / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (id == 61) badgeY = y + globalRow * 12 + lineOffsets[i - 1] * (font.lineGap + font.glyphInfo[0] & 0xFF) + rowSpan * (font.lineGap + font.glyphInfo[0] & 0xFF) / 2;
            globalRow++;
        }
    }

    private static void paintCursor(Graphics graphics) {
        if (selectableItemCount <= 0) return;

        font.lineGap = 1;
        int totalMenuHeight = (visibleItemCount - 1) * 12 + lastRowOffset * (font.lineGap + font.glyphInfo[0] & 0xFF);
        int startY = 102 - (totalMenuHeight / 2) - 12;
        if (inGame)
            startY = viewTop + (clipHeight / 2) - (totalMenuHeight / 2) - 12;

        int selectedItemId = currentMenu[menuSelection];
        int cursorRow = menuSelection;
        int selectedRowSpan = lineOffsets[cursorRow] - lineOffsets[cursorRow - 1];
        // hidden items take no row
        for (int i = 1; i < menuSelection; i++)
            if ((currentMenu[i] & 0x20000) != 0)
                cursorRow--;

        int labelY;
        if (selectedRowSpan > 0)
            labelY = startY + cursorRow * 12 + lineOffsets[menuSelection - 1] * (font.lineGap + font.glyphInfo[0] & 0xFF)
                    + selectedRowSpan * (font.lineGap + font.glyphInfo[0] & 0xFF) / 2;
        else
            labelY = startY + cursorRow * 12 + lineOffsets[menuSelection] * (font.lineGap + font.glyphInfo[0] & 0xFF);

        byte[] labelBytes = loadLabel(selectedItemId & 0xFFFF);
        font.measure(labelBytes);

        int style = 1;
        if (cursorLock > 0) style = 2;
        else if ((selectedItemId & 0xFFFF) != 61 && (selectedItemId & 0x10000) != 0) style = 2;
        font.setPalette(style);

        if (selectedRowSpan > 0)
            font.drawTextBlock(graphics, labelBytes, 104, labelY, Graphics.HCENTER | Graphics.VCENTER);
        else
            font.drawText(graphics, labelBytes, 104, labelY, Graphics.HCENTER | Graphics.VCENTER);

        if (currentMenu == mainMenu && (animTick % 8) < 4 && !extraVisited && Menu.hasNews()) {
            font.measure(loadLabel(61));
            sprites[45].drawFrame(graphics, 0, 104 + Sprite.measuredWidth / 2, badgeY, 0);
        }

        if (currentMenu == difficultyMenu) {
            drawBanner(graphics, 163, 20, -847151431, -843467302, 16777215);
            font.setPalette(0);
            font.drawText(graphics, getText(426 + menuSelection - 1), scrollOffset, 173, Graphics.LEFT | Graphics.VCENTER);
            scrollOffset -= 3;
            if (scrollOffset < -416) scrollOffset = 218;
        }
    }

    private static byte[] loadLabel(int id) {
        if (id == 7)  return getText(soundEnabled ? id : id + 1);
        if (id == 9)  return getText(vibrationEnabled ? id : id + 1);
        if (id == 61) {
            int btnState = Menu.getStatus();
            if (btnState == 2) return getText(61);
            if (btnState == 1)                      return getText(527);
            return getText(526);
        }
        if (id == 11) return getText(id + difficulty);
        if (id == 47) return getText(id + labelVariant);
        return getText(id);
    }

    private static void paintMenuSoftKeys(Graphics graphics) {
        rightSoftKey = currentMenu[currentMenu.length - 2];
        leftSoftKey  = currentMenu[currentMenu.length - 1];
        if ((currentMenu[menuSelection] & 0x10000) != 0) {
            if (rightSoftKey == 54) rightSoftKey = 60;
            if (leftSoftKey == 54)  leftSoftKey = 60;
        }
        paintFooter(graphics);
        paintSoftKeys(graphics, rightSoftKey, leftSoftKey);
    }

    // ─── Input processing ─────────────────────────────────────────────────────
    private static void handleInput() {
        // entering the full key sequence unlocks all levels and upgrades
        if ((pressedKeys & comboMasks[comboPos]) != 0) {
            if (++comboPos == comboMasks.length) {
                comboTimeout = 20; comboPos = 0;
                unlockedLevels = 15; money = 100000;
                for (int i = 0; i < upgradeTable.length; i++) upgradeLevels[i] = 1;
                savedLevel = 0;
                loadMenu(currentMenu, menuSelection);
                redrawFlags = -1; rebuildFlags = -1;
            }
            comboTimeout = 20;
            return;
        }
        if (--comboTimeout <= 0) { comboTimeout = 20; comboPos = 0; }

        if (selectableItemCount > 0) {
            int moved = 0;
            if ((pressedKeys & 0x404) != 0) {
                playSound(13); redrawFlags = -1;
                do {
                    scrollOffset = 218;
                    if (--menuSelection <= 0)
                        menuSelection = currentMenu.length - 3;
                } while ((currentMenu[menuSelection] & 0xA0000) != 0);
            } else if ((pressedKeys & 0x900) != 0) {
                playSound(13); redrawFlags = -1;
                do {
                    scrollOffset = 218;
                    if (++menuSelection > currentMenu.length - 3)
                        menuSelection = 1;
                } while ((currentMenu[menuSelection] & 0xA0000) != 0);
            }
        }

        if ((pressedKeys & 0x408000) != 0) {
            redrawFlags = -1;
            if (rightSoftKey != 60) { handleAction(rightSoftKey); }
        } else if ((pressedKeys & 0x810000) != 0) {
            redrawFlags = -1;
            if (leftSoftKey != 60) { handleAction(leftSoftKey); }
        } else if ((pressedKeys & 0x4020) != 0) {
            redrawFlags = -1;
            if ((currentMenu[menuSelection] & 0x10000) == 0 && selectableItemCount > 0)
                handleAction(currentMenu[menuSelection]);
        }
    }

    private static void handleAction(int action) {
        if ((action & 0x10000) != 0) return;
        int id = action & 0xFFFF;

        if (id >= 78 && id <= 86) {
            pendingLevel = levelIds[id - 78];
            if (savedLevel == -1) { switchLevel(levelIds[id - 78]); snapshotStats(); return; }
            // For each showDialog call here, the handler of the second id pops back and the
            // third carries out the action.
            showDialog(27, 29, 28);
            return;
        }

        switch (id) {
            case 0: case 55:
                showDialog(34, 36, 35); return;
            case 22: case 33: case 53:
                if (currentMenu == optionsMenu) syncSettings(true);
                resetInput(2); popMenu(); redrawFlags = -1; rebuildFlags = -1; return;
            case 40: showDialog(41, 43, 42); return;
            case 3: openMenu(optionsMenu); return;
            case 32: exitRequested = true; return;
            case 1:
                if (savedLevel == -1) {
                    pushMenu(); loadMenu(difficultyMenu, difficulty + 1);
                    scrollOffset = 218; setScreen(14);
                } else showDialog(24, 26, 25); return;
            case 25:
                unlockedLevels = 1; savedLevel = -1;
                for (int i = 0; i < seenPages.length; i++) seenPages[i] = 0;
                money = 0; savedMoney = 0;
                for (int i = 0; i < upgradeLevels.length; i++) upgradeLevels[i] = 0;
                syncSettings(true); loadMenu(difficultyMenu, difficulty + 1);
                scrollOffset = 218; setScreen(14); return;
            case 30: resetInput(0); popMenu(); redrawFlags = -1; rebuildFlags = -1; return;
            case 26: case 29: case 36: case 43:
                popMenu(); redrawFlags = -1; rebuildFlags = -1; resetInput(0); return;
            case 28: switchLevel(pendingLevel); snapshotStats(); return;
            case 35: prepareReturnToMenu(); setScreen(11); pushMenu(); return;
            case 77:
                for (int i = 1; i < levelMenu.length - 2; i++) {
                    if (i < unlockedLevels + 1) levelMenu[i] &= ~0x20000;
                    else levelMenu[i] |= 0x20000;
                }
                openMenu(levelMenu); return;
            case 384:
                if (money >= upgradeTable[activeSlot][10]) {
                    money -= upgradeTable[activeSlot][10];
                    savedMoney -= upgradeTable[activeSlot][10]; // the saved money is the snapshot
                    upgradeLevels[activeSlot]++;
                    if (activeSlot == 0 || activeSlot == 4) { GameObject.maxHealth += 15; GameObject.health = GameObject.maxHealth; }
                    if (activeSlot == 1 || activeSlot == 8) GameObject.power += 10;
                    if (activeSlot == 2 && GameObject.armorLevel < 1) GameObject.armorLevel = 1;
                    applyUpgrades(); syncSettings(true);
                }
                popMenu(); shopState = 0; buyDialogOpen = false; return;
            case 385: popMenu(); shopState = 0; buyDialogOpen = false; return;
            case 21: {
                unlockedLevels = 1; savedLevel = -1;
                for (int i = 0; i < seenPages.length; i++) seenPages[i] = 0;
                money = 0; savedMoney = 0;
                for (int i = 0; i < upgradeLevels.length; i++) upgradeLevels[i] = 0;
                syncSettings(true); resetInput(10); popMenu();
                openMessage(23, true); return;
            }
            case 14: stopSound(); showDialog(20, 22, 21); return;
            case 11:
                if (++difficulty > 2) difficulty = 0;
                screenTicks = 0; syncSettings(true); return;
            case 15: openInfoScreen(0, helpTitleIds.length, 15); return;
            case 17: difficulty = 0; resetGame(); return;
            case 18: difficulty = 1; resetGame(); return;
            case 19: difficulty = 2; resetGame(); return;
            case 2:
                pushMenu();
                levelIndex = savedLevel;
                restoreSaved = true; saveAfterLoad = false;
                pickLoadingTip();
                newlyUnlockedLevel = -1;
                setScreen(10);
                redrawFlags = -1; rebuildFlags = -1; return;
            case 59:
                levelIndex = savedLevel;
                if (levelIndex == -1) levelIndex = 3;
                pickLoadingTip();
                shopFromMenu = true;
                setScreen(12);
                break;
            case 61:
                stopSound(); pushMenu(); setScreen(21);
                redrawFlags = -1; rebuildFlags = -1;
                byte[] msg = getText(70);
                extraVisited = true; syncSettings(true); Menu.open(bytesToString(msg, 0, msg.length), 0);
                return;
            case 4:   openInfoScreen(1, 0, 4); return;
            case 7: case 9:
                if (id == 7) { soundEnabled = !soundEnabled;
                    if (soundEnabled) { if (currentMenu == optionsMenu) playSound(22); else playSound(3); }
                    else stopSound();
                } else { vibrationEnabled = !vibrationEnabled; if (vibrationEnabled) playSound(-2); }
                screenTicks = 0; return;
            case 5:
                stopSound(); showDialog(31, 33, 32); return;
            case 39:
                soundEnabled = false; syncSettings(true); resetStack(); setScreen(1); return;
            case 38:
                soundEnabled = true; syncSettings(true); resetStack(); setScreen(1); return;
            case 42:
                popMenu(); popMenu();
                attempts++; restoreSaved = true; saveAfterLoad = false;
                pickLoadingTip();
                newlyUnlockedLevel = -1;
                setScreen(10); screenTicks = 0; redrawFlags = -1; rebuildFlags = -1; return;
            case 54:
                if (selectableItemCount > 0) { handleAction(currentMenu[menuSelection]); return; }
                break;
            default:
                break;
        }
    }

    private static void paintBackground() {
        bufferGraphics.setClip(0, 0, 208, 208);
        if (sprites[42] != null) {
            sprites[42].setPalette(0);
            sprites[42].drawFrame(bufferGraphics, 0, 104, 104, 0);
            return;
        }
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, 208, 208);
    }

    private static void handleMainMenuInput() {
        // restart the menu music on the first frame after returning from the game
        if (screenTicks == 1 && currentMenu == mainMenu) {
            if (!suppressMenuMusic && cameFromGame) playSound(22);
            suppressMenuMusic = false;
            cameFromGame = false;
        }
        handleInput();
    }

    private static void handleSubMenuInput() {
        handleInput();
    }


    private static void paintMenuScreen(Graphics graphics) {
        if (screenTicks == -1) {
            screenTicks = 0;
        }

        if (inGame) {
            graphics.setClip(0, 0, 208, 208);
            if ((redrawFlags & 0x40) != 0) {
                renderMap(graphics);
                paintSprites(graphics);
                drawActors(graphics);
                updateWeather();
                paintHud(graphics);
                // -65 has every bit set except 0x40, so the full battle redraw above is skipped on
                // later frames until something sets that bit again; showDialog and the menu
                // keys do this by storing -1.
                redrawFlags = -65;
                graphics.setClip(0, 0, 208, 208);
                graphics.setColor(fillColor);
                graphics.fillRect(0, 0, 208, 0);
                graphics.fillRect(0, 208, 208, 0);
                // Centres the 126-pixel panel in the clip area. With clipHeight 208 this gives top
                // = viewTop + 41, and the title band takes the 32 rows above it.
                int top = viewTop + (clipHeight - 126) / 2;
                drawBanner(graphics, top - 32, 31, -3004672, -181746, 16777215);
                drawBanner(graphics, top, 126, -847151431, -843467302, 16777215);
                font.setPalette(0);
                font.drawTextBlock(getText(55), 104, top - 16, Graphics.HCENTER | Graphics.VCENTER);
                paintMenuItems(graphics);
                paintMenuSoftKeys(graphics);
            }
        } else {
            // Repaints the cached background only when rebuildFlags marks it as changed or on the
            // first stage. The cached image is blitted on every frame.
            if (rebuildFlags != 0 || screenTicks == 0) {
                paintBackground();
                paintMenuItems(bufferGraphics);
                paintMenuSoftKeys(bufferGraphics);
                rebuildFlags = 0;
            }
            graphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        graphics.setClip(0, 0, 208, 208);
        paintCursor(graphics);
    }

    /**
     * Stores the text ids: messageId as the message, confirmId for entry 0 and cancelId for entry
     * 1. Setting -1 in redrawFlags and rebuildFlags sets every dirty bit so the next paint redraws.
     */
    private static void showDialog(int messageId, int cancelId, int confirmId) {
        dialogConfirm = confirmId;
        dialogCancel = cancelId;
        dialogMessage = messageId;
        pushMenu();
        setScreen(5);
        redrawFlags = -1;
        rebuildFlags = -1;
    }

    /**
     * Paints only when redrawFlags is non-zero and then zeroes it, so the menu is drawn once per
     * change rather than every frame.
     */
    private static void drawDialog(Graphics g) {
        int height;
        if (buyDialogOpen) {
            if (redrawFlags == 0) {
                return;
            }

            g.setClip(0, 0, 208, 208);
            g.drawImage(bufferImage, 0, 0, 0);
            Sprite.setGraphics(g);
            g.setClip(0, 0, 208, 208);
            height = font.getLineHeight();
            fillBlendArgb(g, 1, 72, 206, 92, -847151431, -843467302);
            byte[] message = getText(dialogMessage);
            font.setPalette(0);
            font.lineGap = 1;
            short[] lines = font.wrapText(message, 208);
            int w = (font.lineGap + height) * (lines[0] + 2);
            fillBlendArgb(g, 1, 72 - (w >> 1), 206, w, -3004672, -181746);
            g.setColor(-1);
            g.drawLine(1, 72 - (w >> 1), 206, 72 - (w >> 1));
            g.drawLine(1, 72 + (w >> 1), 206, 72 + (w >> 1));
            font.drawLines(message, lines, 104, 72, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
            // Row menuSelection covers 110 + 16 * focus to 16 rows lower: 110 to 126 or 126 to 142.
            // The option labels are drawn at 118 and 134, the centres of those rows.
            fillBlendArgb(g, 1, 110 + (menuSelection * 16), 206, 16, -3004672, -181746);
            g.setColor(-1);
            g.drawLine(1, 110 + (menuSelection * 16), 206, 110 + (menuSelection * 16));
            g.drawLine(1, 110 + ((menuSelection + 1) * 16), 206, 110 + ((menuSelection + 1) * 16));
            g.drawLine(0, 72 - (w >> 1), 0, 164);
            g.drawLine(207, 72 - (w >> 1), 207, 164);
            g.drawLine(0, 164, 207, 164);
            auxFont.drawTextBlock(getText(dialogConfirm), 104, 118, Graphics.HCENTER | Graphics.VCENTER);
            auxFont.drawTextBlock(getText(dialogCancel), 104, 134, Graphics.HCENTER | Graphics.VCENTER);
            paintSoftKeys(g, 60, 54);
            redrawFlags = 0;
        } else if (redrawFlags != 0) {
            Sprite.setGraphics(g);
            g.setClip(0, 0, 208, 208);
            height = font.getLineHeight();
            g.setColor(0);
            g.fillRect(0, 0, 208, 208);
            byte[] message = getText(dialogMessage);
            font.setPalette(0);
            font.lineGap = 1;
            short[] lines = font.wrapText(message, 208);
            int w = (font.lineGap + height) * (lines[0] + 3);
            fillBlendArgb(g, 0, 52 - (w >> 1), 208, w, -3004672, -181746);
            g.setColor(-1);
            g.drawLine(0, 52 - (w >> 1), 208, 52 - (w >> 1));
            g.drawLine(0, 52 + (w >> 1), 208, 52 + (w >> 1));
            font.drawLines(message, lines, 104, 53, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
            fillBlendArgb(g, 0, 104 + (menuSelection * 16), 208, 16, -3004672, -181746);
            g.setColor(-1);
            g.drawLine(0, 104 + (menuSelection * 16), 208, 104 + (menuSelection * 16));
            g.drawLine(0, 104 + ((menuSelection + 1) * 16), 208, 104 + ((menuSelection + 1) * 16));
            auxFont.drawTextBlock(getText(dialogConfirm), 104, 112, Graphics.HCENTER | Graphics.VCENTER);
            auxFont.drawTextBlock(getText(dialogCancel), 104, 128, Graphics.HCENTER | Graphics.VCENTER);
            paintSoftKeys(g, 60, 54);
            redrawFlags = 0;
        }
    }

    /**
     * Two-entry menu. Both directions wrap between 0 and 1, and confirming passes dialogConfirm for
     * entry 0 or dialogCancel for entry 1 to handleAction.
     */
    private static void handleDialogInput() {
        if ((pressedKeys & 0x900) != 0) {
            playSound(13);
            ++menuSelection;
            if (menuSelection > 1) {
                menuSelection = 0;
            }
            redrawFlags = -1;
            rebuildFlags = -1;
        } else if ((pressedKeys & 0x404) != 0) {
            playSound(13);
            --menuSelection;
            if (menuSelection < 0) {
                menuSelection = 1;
            }
            redrawFlags = -1;
            rebuildFlags = -1;
        } else if ((pressedKeys & 0x810000) != 0 || (pressedKeys & 0x4020) != 0) {
            handleAction(menuSelection == 0 ? dialogConfirm : dialogCancel);
        }
    }

    /**
     * Runs the loading step chosen by screenTicks. From step 4 on, loadProgress counts finished
     * steps: 0 after step 4 and 4 after step 8, which fills the bar that drawBootLoading draws with
     * max 4.
     */
    private static void updateBootLoading() {
        switch (screenTicks) {
            case 0:
                Sprite.releaseAll();
                break;
            case 1:
                try {
                    // When "/g" cannot be loaded, splashImage stays null and drawBootLoading skips
                    // drawing it.
                    splashImage = Image.createImage("/g");
                } catch (Exception e) {
                }
                break;
            case 2:
                try {
                    bufferImage = Image.createImage(208, 208);
                    bufferGraphics = bufferImage.getGraphics();
                    bufferGraphics.setClip(0, 0, 208, 208);
                } catch (Exception e) {
                }
                break;
            case 3:
                bufferGraphics.setColor(16777215);
                bufferGraphics.fillRect(0, 0, 208, 208);
                // The splash is painted into the background buffer once and then released. Later
                // frames show it through bufferImage.
                if (splashImage != null) {
                    bufferGraphics.drawImage(splashImage, 104, 104, Graphics.HCENTER | Graphics.VCENTER);
                }
                splashImage = null;
                collectGarbage();
                splashStartTime = System.currentTimeMillis();
                break;
            case 4:
                // GameObject.spriteArray shares this same array. The loaders fill slots 7 to 11,
                // 40, 41, 42 and 45.
                sprites = new Sprite[47];
                GameObject.spriteArray = sprites;
                loadProgress = 0;
                syncSettings(false);
                break;
            case 5:
                ++loadProgress;
                loadResource("/d12", false);
                clearResources();
                break;
            case 6:
                ++loadProgress;
                loadResource("/d1", true);
                sprites[40] = new Sprite();
                font = sprites[40];
                font.load(readResource(0), 0);
                sprites[41] = new Sprite();
                auxFont = sprites[41];
                auxFont.load(readResource(1), 0);
                break;
            case 7:
                ++loadProgress;
                levelData2 = new short[181];
                int pos = 0;
                byte[] data = readResource(5);
                for (int i = 0; i < levelData2.length; i++) {
                    levelData2[i] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                }
                clearResources();
                loadResource("/d2", true);
                break;
            case 8:
                ++loadProgress;
                sprites[42] = new Sprite();
                sprites[42].load(readResource(0), 0);
                if (isAllowed(42)) {
                    sprites[42].buildPalette(0, 0, -1, -1);
                }
                clearResources();
                break;
            default:
                // Keep the splash screen up for at least three seconds
                long currentTime = System.currentTimeMillis();
                // The currentTime < splashStartTime test lets loading finish if the clock moves
                // backwards, where the elapsed check alone would never pass.
                if (currentTime < splashStartTime || currentTime - splashStartTime > 3000L) {
                    // A negative loadProgress makes drawProgressBar return without drawing, which
                    // hides the bar.
                    loadProgress = -1;
                    loadTextBlock("/s");
                    clearResources();
                    // font and auxFont share one table, so changing it affects both.
                    font.lookup = buildLookupTable();
                    auxFont.lookup = font.lookup;
                    setScreen(101);
                }
                break;
        }
    }

    // Inverse table: byte value -> its index in data blob 436, or -1 when absent
    private static byte[] buildLookupTable() {
        byte[] lookup = new byte[256];
        byte[] data = getText(436);
        int size = data.length;
        for (int i = 0; i < 256; i++) {
            lookup[i] = -1;
        }
        for (int i = 0; i < size; i++) {
            lookup[data[i] & 255] = (byte) i;
        }
        return lookup;
    }

    private static boolean loadTextBlock(String path) {
        clearResources();
        currentResource = path;
        try {
            collectGarbage();
            InputStream in = "a".getClass().getResourceAsStream(path);
            collectGarbage();
            readResourceBlock(in);
            in.close();
            collectGarbage();
        } catch (Exception ex) {
            return false;
        }

        return true;
    }

    private static int readResourceBlock(InputStream stream) {
        int len = 0;
        try {
            len = readInt(stream);
            textOffsets[0] = new short[len + 1];
            for (int i = 1; i < len + 1; i++) {
                textOffsets[0][i] = (short) readInt(stream);
            }
            textData[0] = new byte[textOffsets[0][len]];
            readFully(stream, textData[0], 0, textData[0].length);
        } catch (Exception ex) {
        }
        return textData[0].length + ((len + 1) << 2);
    }

    // Little-endian 32-bit integer
    private static int readInt(InputStream stream) throws Exception {
        return ((readByte(stream) & 255) | ((readByte(stream) & 255) << 8) | ((readByte(stream) & 255) << 16) | ((readByte(stream) & 255) << 24));
    }

    private static int readByte(InputStream stream) throws Exception {
        int result = stream.read();
        if (result >= 0) {
            bytesRead++;
        }
        return result;
    }

    private static int readFully(InputStream in, byte[] buf, int off, int len) {
        int head = off;
        int tail = len;
        try {
            while (tail > 0) {
                int n = in.read(buf, head, tail);
                tail -= n;
                head += n;
            }
        } catch (Exception ex) {
        }
        bytesRead += len;
        return len;
    }

    /**
     * Up to step 2 the splash is drawn directly on white. After step 3 the splash lives in
     * bufferImage, and the bar is drawn into it before the blit.
     */
    private static void drawBootLoading(Graphics graphics) {
        if (screenTicks <= 2) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 208, 208);
            if (splashImage != null) {
                graphics.drawImage(splashImage, 104, 104, Graphics.HCENTER | Graphics.VCENTER);
            }
        } else {
            drawProgressBar(bufferGraphics, 188, loadProgress, 4);
            graphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * loadProgress is incremented on entry to every step so drawIntro's bar, with max 18, tracks
     * progress. Steps 9 to 15 set it negative so the bar is hidden.
     */
    private static void updateIntroLoading() {
        ++loadProgress;
        switch (screenTicks) {
            case 0:
                Sprite.releaseAll();
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, 208, 208);
                break;
            case 1:
                version = GloftCHUK.getInstance().getAppProperty(versionKey);
                Menu.init(GloftCHUK.getInstance(), getInstance(), 208, 208);
                for (int i = 0; i < mainMenu.length; i++) {
                    if (mainMenu[i] == 61 && !Menu.isEnabled()) {
                        mainMenu[i] |= 0x20000;
                    }
                }
                loadSounds();
                break;
            case 2:
                auxFont.startBuild();
                auxFont.buildPalette(0, 0, -1, -1);
                auxFont.buildPalette(4, 0, -1, -1);
                break;
            case 3:
                loadResource("/a", true);
                sprites[45] = new Sprite();
                sprites[45].load(readResource(0), 0);
                clearResources();
                break;
            case 4:
                loadResource("/d3", true);
                break;
            case 5:
                break;
            case 6:
                clearResources();
                loadResource("/d4", true);
                loadIndex = 7;
                break;
            case 7:
                // Loads one sprite per call, repeating this step until all are done
                if (loadIndex < 12) {
                    sprites[loadIndex] = new Sprite();
                    sprites[loadIndex].load(readResource(loadIndex - 7), 0);
                    ++loadIndex;
                    --screenTicks;
                } else {
                    clearResources();
                    loadIndex = 7;
                }
                break;
            case 8:
                GameObject.cellSprite = new GameObject((byte) 1, new int[]{0}, 9, 0, 0, -1);
                // One sprite per pass over slots 7 to 11, using the same screenTicks decrement to
                // repeat.
                if (loadIndex < 12) {
                    Sprite sprite = sprites[loadIndex];
                    if (sprite != null && isAllowed(loadIndex)) {
                        for (int i = 0; i < sprite.paletteCount; i++) {
                            sprite.buildPalette(i, 0, -1, -1);
                        }
                        sprite.finish();
                    }
                    ++loadIndex;
                    --screenTicks;
                }
                hudPrompt = new GameObject((byte) 1, new int[]{0}, 10, 0, 0, -1);
                break;
            case 9:
                camera = new GameObject();
                GameObject.camera = camera;
                sprites[42].setPalette(0);
                sprites[42].drawFrame(bufferGraphics, 1, 104, 104, 0);
                font.setPalette(0);
                font.drawText(bufferGraphics, getText(75), 104, 207, Graphics.HCENTER | Graphics.BOTTOM);
                loadProgress = -3;
                break;
            case 10:
                loadProgress = -3;
                playSound(22);
                break;
            case 11:
                // Wait here until a key other than 0x200000 / 0x100000 is pressed
                loadProgress = -2;
                if (pressedKeys != 0 && (pressedKeys & 0x200000) == 0 && (pressedKeys & 0x100000) == 0) {
                    break;
                }
                --screenTicks;
                break;
            case 12:
            case 13:
            case 14:
                loadProgress = -3;
                sprites[42].setPalette(0);
                sprites[42].drawFrame(bufferGraphics, 0, 104, 104, 0);
                font.setPalette(0);
                font.drawText(bufferGraphics, getText(75), 104, 207, Graphics.HCENTER | Graphics.BOTTOM);
                break;
            case 15:
                loadProgress = -3;
                suppressMenuMusic = true;
                loadMenu(mainMenu, 1);
                setScreen(2);
                break;
            default:
                break;
        }
    }

    private static void drawProgressBar(Graphics g, int y, int value, int max) {
        if (value > max) {
            value = max;
        }
        if (value < 0) {
            return;
        }
        g.setColor(-16777216);
        g.fillRect(23, y - 1, 162, 6);
        g.setColor(-3004672);
        g.drawRect(22, y - 2, 163, 7);
        int width = 160 * value / max;
        if (width > 160) {
            width = 160;
        }
        g.setColor(-1);
        g.fillRect(24, y, width, 4);
    }

    private static void drawIntro(Graphics g) {
        if (screenTicks < 0) {
            return;
        }
        g.fillRect(0, 0, 208, 208);
        g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawProgressBar(g, 188, loadProgress, 18);
        if (loadProgress == -2 && GameCanvas.animTick % 10 < 5) {
            font.setPalette(0);
            drawTextEntry(font, g, 69, 104, 180, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private static void drawSplash(Graphics g) {
        g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private static void askSoundSetting() {
        showDialog(37, 39, 38);
        soundEnabled = false;
    }

    private static boolean isAllowed(int id) {
        if (excludedCount < 0) {
            return false;
        }
        for (int i = 0; i < excludedCount; i++) {
            if (id == excludedIds[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Dispatches on params[2]. Types 1, 2, 3, 5 and 6 finish once elapsedTicks reaches params[3].
     * Types 7 to 10 finish once their actor is null, has type 0 or has flag 0x40000. Type 4 ends
     * at once. Ending without a target sets a 3000 ms timeout and action 36 on hudPrompt.
     */
    public static void updateActiveAction() {
        if (activeAction != null) {
            // Type 0 waits until no type-102 static sprite with flag 0x1000 overlaps the action,
            // no blocking building remains and no type-6 door has a non-zero params[0].
            if (activeAction.params[2] == 0) {
                for (int i = 0; i < staticCount; i++) {
                    GameObject sprite = staticSprites[i];
                    if (sprite != null && sprite.type == 102 && (sprite.flags & 0x1000) != 0 && GameObject.overlaps(activeAction.getRect(), sprite.getRect())) {
                        return;
                    }
                }
                if (hasBlockingEntity()) {
                    return;
                }
                for (int i = 0; i < doorList.length; i++) {
                    GameObject sprite = doorList[i];
                    if (sprite != null && sprite.type == 6 && sprite.params[0] != 0) {
                        return;
                    }
                }
                spawnPending();
                // Read the target before activeAction is cleared. Clearing it before enterPage
                // means any action the event installs is not overwritten afterwards.
                final int target = activeAction.params[5];
                activeAction = null;
                if (target != -1) {
                    enterPage(target);
                } else {
                    actionTimeout = 3000L;
                    hudPrompt.setAction(36);
                }
            } else if (activeAction.params[2] == 1) {
                if (elapsedTicks >= activeAction.params[3]) {
                    spawnPending();
                    clearActiveAction();
                }
            } else if (activeAction.params[2] == 2) {
                if (elapsedTicks >= activeAction.params[3]) {
                    messageSource = null;
                    actionTimeout = 3000L;
                    hudPrompt.setAction(36);
                    spawnPending();
                    activeAction = null;
                }
            } else if (activeAction.params[2] == 3 || activeAction.params[2] == 6) {
                if (elapsedTicks >= activeAction.params[3]) {
                    for (int j = 0; j < itemList.length; j++) {
                        GameObject sprite = itemList[j];
                        if (sprite != null && sprite.type == 16) {
                            sprite.type = 0;
                            sprite.open = false;
                        }
                    }
                    spawnPending();
                    activeAction = null;
                    actionTimeout = 3000L;
                    hudPrompt.setAction(36);
                    messageSource = null;
                    activeActor.reset(0);
                }
            } else if (activeAction.params[2] == 5) {
                if (elapsedTicks >= activeAction.params[3]) {
                    spawnPending();
                    activeAction = null;
                    actionTimeout = 3000L;
                    hudPrompt.setAction(36);
                    messageSource = null;
                    activeActor.reset(0);
                    for (int j = 0; j < effectEntities.length; j++) {
                        GameObject sprite = effectEntities[j];
                        if (sprite != null && sprite.type == 23) {
                            sprite.type = 0;
                        }
                    }
                }
            } else if (activeAction.params[2] == 4) {
                spawnPending();
                messageSource = null;
                activeAction = null;
            } else if (activeAction.params[2] == 7) {
                if (bossA != null && bossA.type != 0 && (bossA.flags & 0x40000) == 0) {
                    return;
                }
                spawnPending();
                activeAction = null;
                actionTimeout = 3000L;
                hudPrompt.setAction(36);
            } else if (activeAction.params[2] == 8) {
                if (bossActor != null && bossActor.type != 0 && (bossActor.flags & 0x40000) == 0) {
                    return;
                }
                spawnPending();
                final int target = activeAction.params[5];
                activeAction = null;
                for (int j = 0; j < buildings.length; j++) {
                    GameObject sprite = buildings[j];
                    if (sprite != null && sprite.type == 3) {
                        sprite.type = 0;
                    }
                }
                if (target != -1) {
                    enterPage(target);
                } else {
                    actionTimeout = 3000L;
                    hudPrompt.setAction(36);
                }
            } else if (activeAction.params[2] == 9) {
                if (bossSprite != null && bossSprite.type != 0 && (bossSprite.flags & 0x40000) == 0) {
                    return;
                }
                spawnPending();
                activeAction = null;
                actionTimeout = 3000L;
                hudPrompt.setAction(36);
            } else if (activeAction.params[2] == 10) {
                if (keyActor != null && keyActor.type != 0 && (keyActor.flags & 0x40000) == 0) {
                    return;
                }
                spawnPending();
                activeAction = null;
                actionTimeout = 3000L;
                hudPrompt.setAction(36);
            }
        }
    }

    /**
     * Also removes every type-6 door with a non-zero params[0] by setting its type to 0.
     */
    private static void clearActiveAction() {
        activeAction = null;
        actionTimeout = 3000L;
        hudPrompt.setAction(36);
        messageSource = null;
        for (int i = 0; i < doorList.length; i++) {
            GameObject sprite = doorList[i];
            if (sprite != null && sprite.type == 6 && sprite.params[0] != 0) {
                sprite.type = 0;
            }
        }
    }

    /**
     * A building blocks when it has type 3, neither flag 0x40000 nor 0x80000, and a params[0]
     * outside 3, 4, 19, 20 and 21.
     */
    public static boolean hasBlockingEntity() {
        for (int i = 0; i < buildings.length; i++) {
            GameObject sprite = buildings[i];
            if (sprite != null && (sprite.flags & 0x40000) == 0 && (sprite.flags & 0x80000) == 0 && sprite.type == 3) {
                if (sprite.params[0] != 19 && sprite.params[0] != 20 && sprite.params[0] != 3 && sprite.params[0] != 21 && sprite.params[0] != 4) {
                    return true;
                }
            }
        }
        return false;
    }


    private static void spawnPending()
    {
        if(activeAction.params[4] != 0)
        {
            int spawnParams[] = {
                1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0
            };
            spawn: for(int i = 0; i < activeAction.params[4]; i++)
            {
                int coinX = -(camera.x >> 8) + GameCanvas.randomInt(208);
                int coinY = 170 + GameCanvas.randomInt(38);
                // Only positions more than 50 pixels right of the left edge and above clipHeight,
                // clear of flagged type-103 sprites, are taken; a rejected try decrements i so it
                // is tried again.
                if(coinX + (camera.x >> 8) > 50 && coinY - clipHeight < 0)
                {
                    for(int k = 0; k < staticCount; k++)
                    {
                    	GameObject zone = staticSprites[k];
                        if(zone != null && zone.type == 103 && (zone.flags & 0x1000) != 0 && GameObject.overlaps(coinX, coinY, zone.getPixelBounds()))
                        {
                            i--;
                            continue spawn;
                        }
                    }

                    GameObject spawnedObj = new GameObject((byte)4, spawnParams, 11, coinX, coinY, ++GameObject.nextId);
                    addSprite(spawnedObj);
                    addToPool(spawnedObj, coinList);
                } else
                {
                    i--;
                }
            }

        }
        stopSoundIfCurrent(21);
        if(activeAction.params[6] == 1)
        {
            actionCount = 80;
            playSound(17);
        }
    }

    private static void loadLevelData(byte data[])
    {
        totalObjects = 0;
        short offset = 1;
        pageCount = data[0];
        pageIds = new short[pageCount];
        pageSizes = new byte[pageCount];
        for(int i = 0; i < pageCount; i++)
        {
            pageIds[i] = readShort(data, offset);
            offset += 2;
            pageSizes[i] = data[offset++];
            totalObjects += pageSizes[i];
        }

        objectOffsets = new short[totalObjects + 1];
        scriptActive = new boolean[totalObjects];
        scriptTicks = new int[totalObjects];
        objectTypes = new byte[totalObjects];
        objectFlags = new byte[totalObjects];
        lastScriptPos = new int[totalObjects];
        nextScriptPos = new int[totalObjects];
        scriptEnds = new int[totalObjects];
        moveDx = new int[totalObjects];
        moveDy = new int[totalObjects];
        boundSprites = new GameObject[totalObjects];
        objectShapes = new GameObject[totalObjects];
        // The whole level array is kept; nextScriptPos, scriptEnds and lastScriptPos are read
        // positions into it.
        scriptData = data;
        int objectIndex = 0;
        for(byte cell = 0; cell < pageCount; cell++)
        {
            for(int i = 0; i < pageSizes[cell]; i++)
            {
                objectOffsets[objectIndex] = offset;
                byte objectType = data[offset];
                objectTypes[objectIndex] = objectType;
                objectFlags[objectIndex] = data[offset + 1];
                offset += 2;
                if(objectType == 2 || objectType == 3)
                    offset += 2;
                short scriptCount = GameCanvas.readShort(data, offset);
                offset += 2;
                for(short j = 0; j < scriptCount; j++)
                {
                    offset += 2;
                    byte commandCount = data[offset++];
                    // skip each command's arguments to find where the next object starts
                    for(int k = 0; k < commandCount; k++)
                    {
                        switch(data[offset++])
                        {
                        case 11:
                            offset += 4;
                            break;
                        case 12:
                            offset += 4;
                            break;
                        case 13:
                            offset += 5;
                            break;
                        case 21:
                            offset += 4;
                            break;
                        case 22:
                            offset++;
                            break;
                        case 23:
                            offset += 4;
                            break;
                        case 24:
                            offset += 4;
                            break;
                        case 31:
                            offset += 4;
                            break;
                        case 32:
                            offset += 2;
                            break;
                        case 34:
                            offset += 4;
                            break;
                        case 35:
                            offset += 6;
                            break;
                        case 36:
                            offset += 8;
                            break;
                        case 37:
                            offset += 2;
                            break;
                        case 38:
                            offset += 4;
                            break;
                        case 39:
                            offset += 6;
                            break;
                        case 41:
                            offset += 4;
                            break;
                        case 42:
                            offset++;
                            break;
                        case 43:
                            offset += 4;
                            break;
                        case 44:
                            offset += 4;
                            break;
                        case 100:
                            offset += 2;
                            break;
                        case 101:
                            offset += 2;
                            break;
                        case 102:
                            offset += 3;
                            break;
                        case 103:
                            offset += 6;
                            break;
                        case 104:
                            offset += 4;
                            break;
                        default:
                            break;
                        }
                    }

                }

                objectIndex++;
            }

        }

        objectOffsets[totalObjects] = offset;
    }

    private static void activateObject(int objIndex, boolean repeat)
    {
        deactivateObject(objIndex);
        scriptActive[objIndex] = true;
        scriptTicks[objIndex] = -1;
        lastScriptPos[objIndex] = -1;
        scriptEnds[objIndex] = objectOffsets[objIndex + 1];
        moveDx[objIndex] = 0;
        moveDy[objIndex] = 0;
        int objectStart = objectOffsets[objIndex];
        int pos = objectStart + 2;
        switch(objectTypes[objIndex])
        {
		case 2:
			short actorId = readShort(scriptData, pos);
			pos += 2;
			// Every sprite with the id gets action 22, but only the last match stays bound, and a
			// match in tileSprites replaces one in activeSprites. With no match boundSprites stays null,
			// so the script of such an object must not use commands 21 to 24.
			for (int i = 0; i < activeSpriteCount; i++) {
				if (activeSprites[i] == null
						|| activeSprites[i].id != actorId)
					continue;
				boundSprites[objIndex] = activeSprites[i];
				activeSprites[i].handleEvent(22, -1, -1);
			}
			for (int i = 0; i < tileSpriteCount; i++)
				if ((tileSprites[i] != null)
						&& (tileSprites[i].id == actorId)) {
					boundSprites[objIndex] = tileSprites[i];
					tileSprites[i].handleEvent(
							22, -1, -1);
				}

			break;
		case 3:
			short shapeSheet = readShort(scriptData, pos);
			pos += 2;
			objectShapes[objIndex] = new GameObject((byte)1, new int[] { 0 }, (byte)shapeSheet, 0, 0, -1);

			objectShapes[objIndex].flags |= 65536;
		}

        // Skips the entry count so nextScriptPos points at the first entry's tick. Example: a type
        // 2 object at 40 has its id at 42, its count at 44 and its first entry at 46.
        pos += 2;
        nextScriptPos[objIndex] = pos;
        // Bit value 2 of objectFlags records the flag; only that bit is cleared.
        if(repeat)
            objectFlags[objIndex] |= 2;
        else
            objectFlags[objIndex] &= ~2;
    }

    private static void deactivateObject(int objIndex)
    {
        scriptActive[objIndex] = false;
        GameObject field = boundSprites[objIndex];
        if(field != null)
        {
            field.handleEvent(23, -1, -1);
            if(field.type == 2)
                field.setMode(0);
        }
        boundSprites[objIndex] = null;
        objectShapes[objIndex] = null;
    }

    public static void clearObjects()
    {
        if(gameState == 110)
            leavePage();
        for(int i = 0; i < totalObjects; i++)
            deactivateObject(i);

    }

    /**
     * Looks pages up by id, not position; sound 30 starts even when no page has the id and false
     * is returned.
     */
    public static boolean enterPage(int pageId)
    {
        playSound(30);
        for(int i = 0; i < pageCount; i++)
        {
            if(pageIds[i] == pageId)
            {
                startPage(i);
                if((activeActor.flags & 0x80000) != 0 && GameObject.autoController != null)
                    GameObject.autoController.sendCommand(5);
                return true;
            }
        }

        return false;
    }

    private static void startPage(int page)
    {
        setGameState(110);
        setPendingState(-1);
        GameObject.pauseTimer = -1;
        if(GameObject.phase == 20)
            GameObject.lives = 0;
        actionCount = 0;
        // Only a page seen before (listed in seenPages) can be skipped.
        skippable = false;
        int pageKey = (levelIndex << 8) + page + 1;
        for(int k = 0; k < 128 && seenPages[k] != 0 && !skippable; k++)
        {
            if(pageKey == seenPages[k])
                skippable = true; 
        }

        if(!skippable)
        {
            int index;
            for(index = 0; index < 128 && seenPages[index] != 0; index++);
            if(index < 128)
                seenPages[index] = (short)pageKey;
        }
        letterboxOffset = 0;
        letterboxSize = 0;
        viewTop = 0;
        clipHeight = 208;
        savedFocusSprite = focusSprite;
        focusSprite = null;
        followTarget = null;
        GameObject.scrollX = 0;
        GameObject.scrollY = 0;
        int firstObject = 0;
        for(int i = 0; i < page; i++)
            firstObject += pageSizes[i];

        // pageFirstObject holds the flat index of the page's first object; pageSizes {3, 5, 2} and
        // page 2 give 8, and pageObjectCount 2 covers objects 8 and 9.
        pageFirstObject = firstObject;
        pageObjectCount = pageSizes[page];
        for(int i = 0; i < pageObjectCount; i++)
            activateObject(pageFirstObject + i, false);

    }

    /**
     * An id that no page has changes nothing.
     */
    public static void activatePage(int pageId, boolean repeat)
    {
        for(int i = 0; i < pageCount; i++)
        {
            if(pageIds[i] == pageId)
            {
                setPageObjects(i, repeat);
                return;
            }
        }

    }

    private static void setPageObjects(int page, boolean repeat)
    {
        int firstObject = 0;
        for(int i = 0; i < page; i++)
            firstObject += pageSizes[i];

        for(int i = 0; i < pageSizes[page]; i++)
            activateObject(firstObject + i, repeat);

    }

    private static void leavePage()
    {
        stopSoundIfCurrent(30);
        activeActor.handleEvent(23, -1, -1);
        for(int i = 0; i < pageObjectCount; i++)
            deactivateObject(pageFirstObject + i);

        setGameState(111);
    }

    private static boolean updateObject(int index)
    {
        if(boundSprites[index] != null)
        {
            boundSprites[index].tick();
            boundSprites[index].advance();
            if(boundSprites[index].type == 3 && boundSprites[index].params[16] > 0)
                boundSprites[index].params[16]--;
            if(boundSprites[index].type == 17 && boundSprites[index].params[3] > 0)
                boundSprites[index].params[3]--;
            if(boundSprites[index].type == 2 && GameObject.pauseTimer > 0)
                GameObject.pauseTimer--;
        }
        if(objectShapes[index] != null)
        {
            objectShapes[index].tick();
            objectShapes[index].advance();
        }
        if(nextScriptPos[index] == -1)
            return true;
        scriptTicks[index]++;
        short next = readShort(scriptData, nextScriptPos[index]);
        if(scriptTicks[index] == next)
        {
            int offset = nextScriptPos[index] + 2;
            int instructions = scriptData[offset++] & 0xff;

            for(int i = 0; i < instructions; i++)
            {
                switch(scriptData[offset++] & 0xff)
                {
                case 11:
                    short x = readShort(scriptData, offset);
                    offset += 2;
                    short y = readShort(scriptData, offset);
                    offset += 2;
                    if(gameState == 110)
                    {
                        camera.x = -(x << 8);
                        camera.y = -(y << 8);
                        followTarget = null;
                    }
                    break;

                case 12:
                    short centerX = readShort(scriptData, offset);
                    offset += 2;
                    short centerY = readShort(scriptData, offset);
                    offset += 2;
                    if(gameState == 110)
                    {
                        int sx = centerX - clipW / 2;
                        int sy = centerY - clipHeight / 2;
                        camera.x = -(sx << 8);
                        camera.y = -(sy << 8);
                        followTarget = null;
                    }
                    break;

                // One byte is skipped before the two shorts, matching the 5 bytes loadLevelData
                // skips; followOffsetX and followOffsetY are the offsets updatePage subtracts while
                // following a sprite.
                case 13:
                    offset++;
                    followOffsetX = readShort(scriptData, offset);
                    offset += 2;
                    followOffsetY = readShort(scriptData, offset);
                    offset += 2;
                    break;

                case 21:
                    short moveToX = readShort(scriptData, offset);
                    offset += 2;
                    short moveToY = readShort(scriptData, offset);
                    offset += 2;
                    boundSprites[index].x = moveToX << 8;
                    boundSprites[index].y = moveToY << 8;
                    boundSprites[index].frozen = false;
                    break;

                case 22:
                    int frameId;
                    // For the active actor with a hero object, frame ids 0 to 7 come in pairs
                    // mapped to columns 0, 2, 3 and 4 of the hero's heroAnimTable row plus the
                    // position in the pair; id 5 gives the column 3 value plus 1. Ids above 7
                    // reach setAnim below with the raw id.
                    if(boundSprites[index] == activeActor && GameObject.heroObject != null)
                    {
                        frameId = scriptData[offset++] & 0xff;
                        if(frameId >= 0 && frameId <= 1)
                        {
                            activeActor.setAnim(GameObject.heroAnimTable[GameObject.heroObject.params[1]][0] + frameId);
                            break;
                        }
                        if(frameId >= 2 && frameId <= 3)
                        {
                            activeActor.setAnim((GameObject.heroAnimTable[GameObject.heroObject.params[1]][2] + frameId) - 2);
                            break;
                        }
                        if(frameId >= 4 && frameId <= 5)
                        {
                            activeActor.setAnim((GameObject.heroAnimTable[GameObject.heroObject.params[1]][3] + frameId) - 4);
                            break;
                        }
                        if(frameId >= 6 && frameId <= 7)
                        {
                            activeActor.setAnim((GameObject.heroAnimTable[GameObject.heroObject.params[1]][4] + frameId) - 6);
                            break;
                        }
                    } else
                    {
                        frameId = scriptData[offset++] & 0xff;
                    }
                    boundSprites[index].setAnim(frameId);
                    break;

                case 23:
                    int itemSetMask = GameCanvas.readInt(scriptData, offset);
                    offset += 4;
                    if((itemSetMask & 0x800000) != 0)
                        boundSprites[index].flags |= 0x40000;
                    else
                        boundSprites[index].flags |= itemSetMask;
                    break;

                case 24:
                    int itemClearMask = GameCanvas.readInt(scriptData, offset);
                    offset += 4;
                    if((itemClearMask & 0x800000) != 0)
                        boundSprites[index].flags &= ~0x40000;
                    else
                        boundSprites[index].flags &= ~itemClearMask;
                    break;

                case 31:
                    offset += 4;
                    break;

                case 32:
                    offset += 2;
                    break;

                case 41:
                    short objX = readShort(scriptData, offset);
                    offset += 2;
                    short objY = readShort(scriptData, offset);
                    offset += 2;
                    objectShapes[index].x = objX << 8;
                    objectShapes[index].y = objY << 8;
                    break;

                case 42:
                    int shapeFrame = scriptData[offset++] & 0xff;
                    objectShapes[index].setAnim(shapeFrame);
                    objectShapes[index].refresh();
                    break;

                case 43:
                    int shapeSetMask = GameCanvas.readInt(scriptData, offset);
                    offset += 4;
                    if((shapeSetMask & 0x800000) != 0)
                        objectShapes[index].flags |= 0x40000;
                    else
                        objectShapes[index].flags |= shapeSetMask;
                    break;

                case 44:
                    int shapeClearMask = GameCanvas.readInt(scriptData, offset);
                    offset += 4;
                    if((shapeClearMask & 0x800000) != 0)
                        objectShapes[index].flags &= ~0x40000;
                    else
                        objectShapes[index].flags &= ~shapeClearMask;
                    break;

                case 34:
                    short noArgActorId = readShort(scriptData, offset);
                    offset += 2;
                    short noArgEvent = readShort(scriptData, offset);
                    offset += 2;
                    sendActorEvent(noArgActorId, noArgEvent, -1, -1);
                    break;

                case 35:
                    short oneArgActorId = readShort(scriptData, offset);
                    offset += 2;
                    short oneArgEvent = readShort(scriptData, offset);
                    offset += 2;
                    short oneArgParam = readShort(scriptData, offset);
                    offset += 2;
                    sendActorEvent(oneArgActorId, oneArgEvent, oneArgParam, -1);
                    break;

                case 37:
                    short scriptCommand = readShort(scriptData, offset);
                    offset += 2;
                    handleScriptCommand(scriptCommand, -1, -1);
                    break;

                case 38:
                    short oneArgCommand = readShort(scriptData, offset);
                    offset += 2;
                    short oneArgCommandArg = readShort(scriptData, offset);
                    offset += 2;
                    handleScriptCommand(oneArgCommand, oneArgCommandArg, -1);
                    break;

                case 39:
                    short twoArgCommand = readShort(scriptData, offset);
                    offset += 2;
                    short twoArgCommandArg1 = readShort(scriptData, offset);
                    offset += 2;
                    short twoArgCommandArg2 = readShort(scriptData, offset);
                    offset += 2;
                    handleScriptCommand(twoArgCommand, twoArgCommandArg1, twoArgCommandArg2);
                    break;

                case 36:
                    short twoArgActorId = readShort(scriptData, offset);
                    offset += 2;
                    short twoArgEvent = readShort(scriptData, offset);
                    offset += 2;
                    short twoArgParam1 = readShort(scriptData, offset);
                    offset += 2;
                    short twoArgParam2 = readShort(scriptData, offset);
                    offset += 2;
                    sendActorEvent(twoArgActorId, twoArgEvent, twoArgParam1, twoArgParam2);
                    break;

                case 100:
                    short command2Arg = readShort(scriptData, offset);
                    offset += 2;
                    handleScriptCommand(2, command2Arg, -1);
                    break;

                case 101:
                    short command0Arg = readShort(scriptData, offset);
                    offset += 2;
                    handleScriptCommand(0, command0Arg, -1);
                    break;

                case 102:
                    short eventTarget = readShort(scriptData, offset);
                    offset += 2;
                    short eventValue = scriptData[offset++];
                    handleScriptCommand(31, eventTarget, eventValue);
                    break;

                case 103:
                    short event40ActorId = readShort(scriptData, offset);
                    offset += 2;
                    short event40Param1 = readShort(scriptData, offset);
                    offset += 2;
                    short event40Param2 = readShort(scriptData, offset);
                    offset += 2;
                    sendActorEvent(event40ActorId, 40, event40Param1, event40Param2);
                    break;

                case 104:
                    short command160Arg1 = readShort(scriptData, offset);
                    offset += 2;
                    short command160Arg2 = readShort(scriptData, offset);
                    offset += 2;
                    handleScriptCommand(160, command160Arg1, command160Arg2);
                    break;

                default:
                    break;
                }
            }

            moveDx[index] = 0;
            moveDy[index] = 0;
            lastScriptPos[index] = nextScriptPos[index];
            // scriptEnds holds the start of the next object's data, so reaching it means the script
            // is used up; -1 then makes every later call return true.
            if(offset >= scriptEnds[index])
            {
                nextScriptPos[index] = -1;
            } else
            {
                nextScriptPos[index] = offset;
                int lastTick = next;
                next = readShort(scriptData, offset);
                // per-tick step towards the position set by the next script entry
                switch(objectTypes[index])
                {
                case 1:
                    if(followTarget != null)
                        break;
                    if(scriptData[offset + 3] == 11)
                    {
                        int x = readShort(scriptData, offset + 4) << 8;
                        int y = readShort(scriptData, offset + 6) << 8;
                        moveDx[index] = (-x - camera.x) / (next - lastTick);
                        moveDy[index] = (-y - camera.y) / (next - lastTick);
                        break;
                    }
                    if(scriptData[offset + 3] == 12)
                    {
                        int x = (readShort(scriptData, offset + 4) - clipW / 2) << 8;
                        int y = (readShort(scriptData, offset + 6) - clipHeight / 2) << 8;
                        moveDx[index] = (-x - camera.x) / (next - lastTick);
                        moveDy[index] = (-y - camera.y) / (next - lastTick);
                    }
                    break;

                case 2:
                    if(scriptData[offset + 3] == 21)
                    {
                        int x = readShort(scriptData, offset + 4) << 8;
                        int y = readShort(scriptData, offset + 6) << 8;
                        moveDx[index] = (x - boundSprites[index].x) / (next - lastTick);
                        moveDy[index] = (y - boundSprites[index].y) / (next - lastTick);
                    }
                    break;

                case 3:
                    if(scriptData[offset + 3] == 41)
                    {
                        int x = readShort(scriptData, offset + 4) << 8;
                        int y = readShort(scriptData, offset + 6) << 8;
                        moveDx[index] = (x - objectShapes[index].x) / (next - lastTick);
                        moveDy[index] = (y - objectShapes[index].y) / (next - lastTick);
                    }
                    break;
                }
            }
        } else
        if((objectFlags[index] & 1) != 0)
        {
            switch(objectTypes[index])
            {
            case 1:
                camera.x += moveDx[index];
                camera.y += moveDy[index];
                break;

            case 2:
                boundSprites[index].x += moveDx[index];
                boundSprites[index].y += moveDy[index];
                boundSprites[index].frozen = false;
                break;

            case 3:
                objectShapes[index].x += moveDx[index];
                objectShapes[index].y += moveDy[index];
                break;
            }
        }
        return false;
    }

    private static boolean updatePage()
    {
        if(!fastForwarding)
            refreshSprites();
        boolean allFinished = true;
        for(int i = 0; i < pageObjectCount; i++)
            if(scriptActive[pageFirstObject + i])
                allFinished &= updateObject(pageFirstObject + i);

        if(followTarget != null)
        {
            camera.x = -followTarget.x - followOffsetX;
            camera.y = -followTarget.y - followOffsetY;
        }
        if(!fastForwarding)
        {
            for(int i = 0; i < activeSpriteCount; i++)
                activeSprites[i].advance();

        }
        return allFinished;
    }


    private static void updateActorActivation() {
        for (int i = 0; i < totalObjects; i++) {
            if (scriptActive[i] && updateObject(i)) {
                if ((objectFlags[i] & 2) != 0) {
                    activateObject(i, true);
                } else {
                    deactivateObject(i);
                }
            }
        }
    }

    private static void drawActors(Graphics graphics) {
        for (int i = 0; i < totalObjects; i++) {
            GameObject actor = objectShapes[i];
            if (actor != null) {
                actor.draw(graphics);
            }
        }
    }

    private static void finishCutscene() {
        fastForwarding = true;
        if (transitionStep < 10) {
            for (int i = 0; i < 10; i++) {
                if (updatePage()) {
                    leavePage();
                    resumePlay();
                    fastForwarding = false;
                    playSound(5);
                    return;
                }
            }
            transitionStep++;
            return;
        }
        // the closing transition is complete: load the rest at once
        while (!updatePage()) {}
        leavePage();
        resumePlay();
        fastForwarding = false;
        playSound(5);
    }

    private static void drawTransition(Graphics graphics) {
        int offsetX = -(savedCameraX >> 8);
        int imageY = (savedCameraY >> 8) + (mapHeight * 16 - 208) + viewTop;
        int wrapX = offsetX % 208;
        graphics.setClip(viewLeft, viewTop, 208 - wrapX, clipHeight);
        graphics.drawImage(bufferImage, -wrapX, imageY, 0);
        graphics.setClip(208 - wrapX, viewTop, wrapX, clipHeight);
        graphics.drawImage(bufferImage, 208 - wrapX, imageY, 0);
        int barStep = (208 - 2 * letterboxSize) / 20 + 2;
        graphics.setColor(0);
        graphics.setClip(0, 0, 208, 208);
        graphics.fillRect(0, 0, 208, letterboxSize + barStep * transitionStep);
        graphics.fillRect(0, 208 - (letterboxSize + barStep * transitionStep), 208, letterboxSize + barStep * transitionStep);
        // Once the bars cover the centre, the text is drawn there.
        if (letterboxSize + barStep * transitionStep >= 104) {
            font.setPalette(0);
            font.drawText(getText(70), 104, 104, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private static void updateCutscene() {
        fastForwarding = false;
        if (skippable && (pressedKeys & 1) != 0) {
            transitionStep = 0;
            setGameState(112);
            savedCameraX = camera.x;
            savedCameraY = camera.y;
            return;
        }
        if (letterboxSize < 16) {
            letterboxSize += 2;
            letterboxOffset += 12;
            viewTop = letterboxSize;
            if (viewTop < 0) {
                viewTop = 0;
            }
            clipHeight = 208 - 2 * letterboxSize;
            camera.y -= 512;
        }
        if (updatePage()) {
            leavePage();
        }
    }

    private static void drawScene(Graphics graphics) {
        drawObjects(graphics);
        updateWeather();
    }

    private static void drawCutscene(Graphics graphics) {
        renderMap(graphics);
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(fillColor);
        graphics.fillRect(0, 0, 208, viewTop);
        graphics.fillRect(0, viewTop + clipHeight, 208, 208 - viewTop - clipHeight);
        graphics.setClip(0, viewTop, 208, clipHeight);
        drawScene(graphics);
        graphics.setClip(0, 0, 208, 208);
        if (skippable && banner <= 0) {
            graphics.setClip(0, 0, 208, 208);
            auxFont.setPalette(0);
            // The hint shows only while the scene is skippable and no banner is up.
            auxFont.drawText(graphics, getText(76), 104, viewTop + 181, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private static void handleScriptCommand(int command, int arg1, int arg2) {
        switch (command) {
            case -6:
                setShakeX(arg1);
                setShakeY(arg2);
                return;
            case -4:
                stopWeather(false);
                return;
            case -3:
                initWeather();
                return;
            case -1:
                loadLevel(false, false, 0, true);
                return;
            case 10:
                return;
            case 15:
                return;
            case 16:
                return;
            case 35:
                // switch the active actor group to the one with id arg1
                for (int i = 0; i < pageObjectCount; i++) {
                    deactivateObject(pageFirstObject + i);
                }
                // If no page has the id, the old group stays deactivated and nothing is activated.
                // If the id occurs more than once, every match is activated and the last one
                // becomes the current group.
                for (int i = 0; i < pageCount; i++) {
                    if (pageIds[i] == arg1) {
                        int start = 0;
                        for (int k = 0; k < i; k++) {
                            start += pageSizes[k];
                        }
                        pageFirstObject = start;
                        pageObjectCount = pageSizes[i];
                        for (int k = 0; k < pageObjectCount; k++) {
                            activateObject(pageFirstObject + k, false);
                        }
                    }
                }
                break;
            case 110:
                effectTime = 0;
                effectRadius = 4194304;
                effectRate = 262144;
                return;
            case 111:
                effectTime = 0;
                effectRadius = 4194304;
                effectRate = 524288;
                return;
            case 112:
                effectTime = 0;
                effectRadius = 0;
                effectRate = 0;
                effectCenterX = -1;
                effectCenterY = -1;
                return;
            case 113:
                effectTime = 0;
                effectRadius = 4194304;
                effectRate = 262144;
                effectCenterX = arg1 << 8;
                effectCenterY = arg2 << 8;
                return;
            case 120:
                return;
            case 121:
                redrawFlags |= 4;
                return;
            case 122:
                redrawFlags |= 4;
                break;
            case 200:
                endGame();
                showMessage(getText(73), 20);
                return;
            default:
                break;
        }
    }

    private static void resumePlay() {
        clearObjects();
        letterboxSize = 0;
        letterboxOffset = 0;
        viewTop = 0;
        clipHeight = 208;
        camera.y -= 4096;
        redrawFlags = -1;
        focusSprite = savedFocusSprite;
        centerCameraOn(savedFocusSprite);
        setGameState(0);
    }

    private static void drawLetterboxed(Graphics graphics) {
        renderMap(graphics);
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(fillColor);
        graphics.fillRect(0, 0, 208, viewTop);
        graphics.fillRect(0, viewTop + clipHeight, 208, 208 - viewTop - clipHeight);
        graphics.setClip(0, viewTop, 208, clipHeight);
        drawObjects(graphics);
        updateWeather();
    }

    private static void sendActorEvent(int id, int event, int param1, int param2) {
        // The search order is activeSprites, staticSprites, then hudSprites, and only the first
        // actor with the id gets the event. staticSprites below staticCount are not null-checked,
        // so they must be set.
        for (int i = 0; i < activeSpriteCount; i++) {
            if (activeSprites[i] != null && activeSprites[i].id == id) {
                activeSprites[i].handleEvent(event, param1, param2);
                return;
            }
        }
        for (int i = 0; i < staticCount; i++) {
            if (staticSprites[i].id == id) {
                staticSprites[i].handleEvent(event, param1, param2);
                return;
            }
        }
        for (int i = 0; i < hudCount; i++) {
            if (hudSprites[i] != null && hudSprites[i].id == id) {
                hudSprites[i].handleEvent(event, param1, param2);
                return;
            }
        }
        for (int i = 0; i < GameObject.removedCount; i++) {
            if (GameObject.removedIds[i] == id) {
                return;
            }
        }
    }

    private static void openInfoScreen(int mode, int pages, int extra) {
        pushMenu();
        redrawFlags = -1;
        rebuildFlags = -1;
        setScreen(23);
        infoPage = 0;
        infoPageCount = pages;
        infoMode = mode;
        if (mode == 1) {
            // pages of the about text are separated by lines holding a single '*'
            infoPageCount = 1;
            // infoPageCount is one more than the number of '*' lines among the 87 lines that start
            // at blob 437.
            for (int i = 0; i < 87; i++) {
                byte[] line = getText(437 + i);
                if (line != null && line.length == 1 && line[0] == 42) {
                    infoPageCount++;
                }
            }
        }
    }

    private static void updateInfoScreen() {
        if ((pressedKeys & 0x1010) != 0) {
            redrawFlags = -1;
            rebuildFlags = -1;
            infoPage--;
            if (infoPage < 0) {
                infoPage = infoPageCount - 1;
            }
        }
        if ((pressedKeys & 0x2040) != 0) {
            redrawFlags = -1;
            rebuildFlags = -1;
            infoPage++;
            if (infoPage >= infoPageCount) {
                infoPage = 0;
            }
        }
        if ((pressedKeys & 0x408000) != 0) {
            redrawFlags = -1;
            rebuildFlags = -1;
            popMenu();
        }
        if (infoMode == 0) {
            redrawFlags = -1;
        }
    }

    private static void drawInfoScreen(Graphics graphics) {
        if (rebuildFlags != 0) {
            Graphics savedGraphics = bufferGraphics;
            if (savedScreens[stackTop] == 6) {
                bufferGraphics = graphics;
            }
            rebuildFlags = 0;
            paintBackground();
            drawBanner(bufferGraphics, 0, 19, -3004672, -181746, 16777215);
            font.setPalette(0);
            font.drawText(bufferGraphics, getText(infoMode == 0 ? 15 : 4), 104, 10, Graphics.HCENTER | Graphics.VCENTER);
            drawBanner(bufferGraphics, 20, 176, -847151431, -843467302, 16777215);
            paintSoftKeys(bufferGraphics, 53, 60);
            font.lineGap = 2;
            font.setPalette(0);
            switch (infoMode) {
                case 0:
                    drawHelpTopic();
                    break;
                case 1:
                    {
                        font.lineGap = 3;
                        int start = 0;
                        int lineIndex = 0;
                        int separators = 0;
                        if (infoPage != 0) {
                            for (int i = 0; i < 87; i++) {
                                byte[] line = getText(437 + i);
                                if (line != null && line.length == 1 && line[0] == 42) {
                                    separators++;
                                    if (separators == infoPage) {
                                        start = i + 1;
                                        break;
                                    }
                                }
                            }
                        }
                        int end = 87;
                        for (int i = start + 1; i < 87; i++) {
                            byte[] line = getText(437 + i);
                            if (line != null && line.length == 1 && line[0] == 42) {
                                end = i;
                                break;
                            }
                        }
                        byte[] bytes = "".getBytes();
                        for (int i = start; i < end; i++) {
                            byte[] line = concat(bytes, getText(437 + i));
                            version = version == null ? "1.0.0" : version;
                            if (i == 2) {
                                line = concatString(line, version);
                            }
                            if (i != end - 1) {
                                line = concatString(line, "\n");
                            }
                            bytes = concatString(line, "  ");
                            bytes[bytes.length - 2] = 1;
                            bytes[bytes.length - 1] = 15;
                        }
                        short[] lines = font.wrapText(bytes, 178);
                        font.drawLines(bytes, lines, 104, 109, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    }
                default:
                    break;
            }
            sprites[8].drawFrame(bufferGraphics, 17, 10, 109, 0);
            sprites[8].drawFrame(bufferGraphics, 14, 198, 109, 0);
            if (savedScreens[stackTop] == 6) {
                bufferGraphics = savedGraphics;
            }
        }
        if (redrawFlags != 0) {
            redrawFlags = 0;
            if (savedScreens[stackTop] != 6) {
                graphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            if (infoMode == 0 && helpTitleIds[infoPage] == 355) {
                sprites[10].drawAnimFrame(graphics, 19, 0, 104, helpAnimFrame, 0);
            }
        }
    }

    // returns the height of the text; draws it only when showText is set
    private static int drawParagraph(int textId, int y) {
        byte[] text = getText(textId);
        short[] lines = font.wrapText(text, 178);
        if (showText) {
            font.drawLines(text, lines, 104, y, 0, -1, Graphics.HCENTER | Graphics.TOP);
        }
        return lines[0] * font.getLineHeight() + (lines[0] - 1) * font.lineGap;
    }

    /**
     * Every y advance runs whether or not showText is set, so the measuring pass and the
     * drawing pass give the same height.
     */
    private static int drawHelpPage(int y) {
        switch (infoPage) {
            case 0:
                {
                    if (showText) {
                        sprites[10].drawFrame(30, 59, y, 0);
                        sprites[10].drawFrame(31, 89, y, 0);
                        sprites[10].drawFrame(32, 119, y, 0);
                        sprites[10].drawFrame(33, 149, y, 0);
                    }
                    y += 11;
                    int next = y + drawParagraph(335, y);
                    next += 12;
                    if (showText) {
                        sprites[10].drawFrame(34, 104, next, 0);
                    }
                    next += 11;
                    int last = next + drawParagraph(337, next);
                    last += 12;
                    if (showText) {
                        sprites[10].drawFrame(69, 104, last, 0);
                    }
                    last += 11;
                    y = last + drawParagraph(338, last);
                    break;
                }
            case 1:
                {
                    int next = y + drawParagraph(340, y);
                    next += 12;
                    drawParagraph(341, next);
                    if (showText) {
                        sprites[10].drawFrame(32, 44, next + 6, 0);
                        sprites[10].drawFrame(32, 74, next + 6, 0);
                        sprites[10].drawFrame(33, 134, next + 6, 0);
                        sprites[10].drawFrame(33, 164, next + 6, 0);
                    }
                    next += 12;
                    y = next + drawParagraph(342, next);
                    break;
                }
            case 2:
                {
                    int next = y + drawParagraph(348, y);
                    next += 12;
                    y = next + drawParagraph(349, next);
                    break;
                }
            case 3:
                {
                    if (showText) {
                        sprites[11].drawFrame(8, 104, y, 0);
                    }
                    y += 11;
                    int next = y + drawParagraph(351, y);
                    next += 24;
                    if (showText) {
                        sprites[11].drawFrame(0, 104, next, 0);
                    }
                    next += 11;
                    y = next + drawParagraph(352, next);
                    break;
                }
            case 4:
                if (showText) {
                    sprites[10].drawFrame(69, 104, y, 0);
                }
                y += 11;
                y += drawParagraph(354, y);
                break;
            default:
                break;
        }
        return y;
    }

    private static void drawHelpTopic() {
        font.lineGap = 2;
        font.setPalette(0);
        Sprite.setGraphics(bufferGraphics);
        font.drawText(getText(helpTitleIds[infoPage]), 104, 35, Graphics.HCENTER | Graphics.TOP);
        // measure the page first, then draw it vertically centred
        showText = false;
        int height = drawHelpPage(0);
        showText = true;
        drawHelpPage(109 - height / 2 + 10);
    }

    private static void followFocus() {
        if (focusSprite == null) {
            return;
        }
        if (!cameraEnabled) {
            return;
        }
        int dx = 26624 - (camera.x + focusSprite.x);
        int dy = 26624 - (camera.y + focusSprite.y) + 4096;
        int push = 0;
        if (focusSprite.type == 2 && activeActor.attached != null && activeActor.attached.type == 12 && activeActor.attached.params[0] == 2) {
            push = activeActor.attached.params[5];
        }
        if (dx < focusOffsetX << 8) {
            // The offset closes in by 8 px a frame plus the push, and a scroll-direction lock holds
            // only while push is zero.
            if ((GameObject.scrollDirection != 2 || push != 0) && (dx += (8 + push) << 8) > focusOffsetX << 8) {
                dx = focusOffsetX << 8;
            }
        } else if (dx > focusOffsetX << 8 && (GameObject.scrollDirection != 3 || push != 0) && (dx -= (8 - push) << 8) < focusOffsetX << 8) {
            dx = focusOffsetX << 8;
        }
        if (dy < focusOffsetY << 8) {
            if (GameObject.scrollDirection != 0 && (dy += 2048) > focusOffsetY << 8) {
                dy = focusOffsetY << 8;
            }
        } else if (dy > focusOffsetY << 8 && GameObject.scrollDirection != 1 && (dy -= 2048) < focusOffsetY << 8) {
            dy = focusOffsetY << 8;
        }
        int newX = -focusSprite.x + 26624 - dx;
        if (focusSprite == GameObject.boundActor) {
            int boundIndex = GameObject.boundOwner.params[3];
            int[] bounds = {GameObject.boundsLeft[boundIndex], GameObject.boundsTop[boundIndex], GameObject.boundsRight[boundIndex], GameObject.boundsBottom[boundIndex]};
            if (-newX < bounds[0] && newX >= camera.x || -newX + 53248 > bounds[2] && newX <= camera.x) {
                if (-newX + 53248 >= bounds[2]) {
                    camera.x = 53248 - bounds[2];
                }
            } else {
                camera.x = newX;
            }
        } else if (activeAction != null) {
            int[] bounds = activeAction.getRect();
            if (-newX < bounds[0] && newX >= camera.x || -newX + 53248 > bounds[2] && newX <= camera.x) {
                if (-newX + 53248 >= bounds[2]) {
                    camera.x = 53248 - bounds[2];
                } else if (-newX <= bounds[0] && newX > camera.x && activeAction != null && activeAction.params[2] == 7) {
                    camera.x = -bounds[0];
                }
            } else {
                camera.x = newX;
            }
        } else if (camera.x > newX) {
            camera.x = newX;
        }
        camera.y = -focusSprite.y + 26624 - dy + 4096;
    }

    private static void followTargetByZone() {
        if (focusSprite == null) {
            return;
        }
        int targetX = -focusSprite.x + 26624;
        int targetY = -focusSprite.y + 26624 + 4096;
        int sourceX = focusSprite.x;
        int sourceY = focusSprite.y - 8192;
        int zoneX = sourceX / 49152 * 49152;
        int zoneY = sourceY / 40960 * 40960;
        // jump straight to the target when it enters another zone
        if (cameraZoneX != zoneX || cameraZoneY != zoneY) {
            cameraZoneX = zoneX;
            cameraZoneY = zoneY;
            camera.x = targetX;
            camera.y = targetY;
        }
        if (GameObject.motionMode == 0) {
            camera.x = 7 * camera.x + targetX >> 3;
            camera.y = 7 * camera.y + targetY >> 3;
        } else {
            camera.x = 3 * camera.x + targetX >> 2;
            camera.y = 3 * camera.y + targetY >> 2;
        }
        if (-camera.x < zoneX) {
            camera.x = -zoneX;
        }
        if (-camera.x + 53248 > zoneX + 49152) {
            camera.x = -zoneX - 49152 + 53248;
        }
    }

    private static void centerOnTarget() {
        int targetX;
        int targetY;
        if (focusSprite == null) {
            targetX = -centerOffsetX + 104 << 8;
            targetY = -centerOffsetY + 104 << 8;
        } else {
            int centerX = -focusSprite.x + 26624;
            int centerY = -focusSprite.y + 26624;
            targetX = centerX - (centerOffsetX << 8);
            targetY = centerY - (centerOffsetY << 8);
        }
        camera.x = targetX + camera.x >> 1;
        camera.y = targetY + camera.y >> 1;
    }

    private static void updateCamera() {
        // undo the shake offset of the previous frame
        camera.x -= shakeOffsetX & ~0xff;
        shakeOffsetX = 0;
        camera.y -= shakeOffsetY & ~0xff;
        shakeOffsetY = 0;
        if (gameState != 110 && gameState != 111) {
            switch (cameraMode) {
                case 0:
                    followFocus();
                    break;
                case 1:
                    followTargetByZone();
                    break;
                case 2:
                    cameraMode = 0;
                    centerOnTarget();
                    focusSprite = activeActor;
                    break;
                case 3:
                    centerOnTarget();
                    break;
                default:
                    break;
            }
            if (cameraDelay > 0) {
                cameraDelay--;
            }
            // Map sizes are in 16 px tiles. minX puts the view's right edge on the map's right
            // edge. Horizontal clamping applies only where scrollLocked holds -1; vertical
            // clamping always applies.
            int minX = -(mapWidth * 16 - clipW << 8);
            int minY = -(mapHeight * 16 - clipHeight << 8);
            if (scrollLocked[levelIndex] == -1) {
                if (camera.x > 0) {
                    camera.x = 0;
                }
                if (camera.x < minX) {
                    camera.x = minX;
                }
            }
            if (camera.y > 0) {
                camera.y = 0;
            }
            if (camera.y < minY) {
                camera.y = minY;
            }
            if (shakeX > 0) {
                int right = shakeX << 7;
                int left = -(shakeX << 7);
                camera.x += shakeX % 2 == 0 ? right : left;
                shakeOffsetX = shakeX % 2 == 0 ? right : left;
                shakeX--;
            }
            if (shakeY > 0) {
                int down = shakeY << 7;
                int up = -(shakeY << 7);
                camera.y += shakeY % 2 == 0 ? down : up;
                shakeOffsetY = shakeY % 2 == 0 ? down : up;
                shakeY--;
            }
            return;
        }
        if (shakeX > 0) {
            camera.x += shakeX % 2 == 0 ? shakeX << 7 : -(shakeX << 7);
            shakeOffsetX = shakeX % 2 == 0 ? shakeX << 7 : -(shakeX << 7);
            shakeX--;
        }
        if (shakeY > 0) {
            camera.y += shakeY % 2 == 0 ? shakeY << 7 : -(shakeY << 7);
            shakeOffsetY = shakeY % 2 == 0 ? shakeY << 7 : -(shakeY << 7);
            shakeY--;
        }
    }

    private static void centerCameraOn(GameObject actor) {
        camera.x = -actor.x + 26624;
        camera.y = -actor.y + 30720;
    }

    private static void setGameState(int state) {
        gameState = state;
    }

    private static void setPendingState(int state) {
        pendingState = state;
    }

    private static boolean isPlayActive() {
        // Pause opens only when currentScreen is 4, the state is 0 and no banner is showing.
        if (currentScreen != 4) {
            return false;
        }
        return gameState == 0 && banner <= 0;
    }

    private static boolean tryOpenPauseMenu() {
        if (!isPlayActive()) {
            return false;
        }
        collectGarbage();
        quietPause();
        pushMenu();
        loadMenu(pauseMenu, 1);
        setScreen(6);
        return true;
    }

    private static void drawTitleCard(Graphics graphics) {
        Sprite.setGraphics(graphics);
        graphics.setColor(0);
        auxFont.lineGap = 4;
        int lineWidth = 200;
        if (bannerIcon != -1) {
            lineWidth -= 16;
        }
        short[] lines = auxFont.wrapText(bannerText, lineWidth);
        int textX = 104;
        if (bannerIcon != -1) {
            textX += 8;
        }
        int blockHeight = lines[0] * auxFont.getLineHeight() + (lines[0] - 1) * auxFont.lineGap + 10;
        int blockTop = viewTop + (clipHeight - blockHeight) / 2;
        graphics.fillRect(0, blockTop, 208, blockHeight);
        auxFont.setPalette(0);
        auxFont.drawLines(bannerText, lines, textX + textOffsetX, blockTop + blockHeight / 2, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
        if (bannerIcon != -1) {
            short maxLen = 0;
            int line = 0;
            int index = 2;
            while (line < lines[0]) {
                if (lines[index] > maxLen) {
                    maxLen = lines[index];
                }
                line++;
                index += 2;
            }
            int nameX = textX - maxLen / 2 - 16 + textOffsetX;
            if (nameX < 8) {
                nameX = 10;
            }
            sprites[10].drawFrame(bannerIcon, nameX, blockTop + blockHeight / 2, 0);
        }
        // The text slides left by bannerSlideStep each frame and stops at offset 0, which also
        // clears the step.
        textOffsetX -= bannerSlideStep;
        if (textOffsetX <= 0) {
            textOffsetX = 0;
            bannerSlideStep = 0;
        }
    }

    private static void openMessage(int textId, boolean saveRecord) {
        pushMenu();
        messageTextId = textId;
        saveOnMessage = saveRecord;
        setScreen(24);
        // A nonzero rebuildFlags makes drawMessage rebuild the background image once on its next
        // paint.
        rebuildFlags = -1;
    }

    private static void drawMessage(Graphics graphics) {
        // The message is rendered into the background only when rebuildFlags is nonzero. Later
        // frames just blit that image.
        if (rebuildFlags != 0) {
            rebuildFlags = 0;
            bufferGraphics.setClip(0, 0, 208, 208);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 208, 208);
            drawBanner(bufferGraphics, 69, 70, -847151431, -843467302, 16777215);
            short[] lines = font.wrapText(getText(messageTextId), 204);
            font.setPalette(0);
            font.lineGap = 1;
            font.drawLines(bufferGraphics, getText(messageTextId), lines, 104, 104, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
            if (screenTicks >= 5) {
                auxFont.setPalette(0);
                drawTextEntry(auxFont, bufferGraphics, 69, 104, 180, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        graphics.drawImage(bufferImage, 0, 0, 0);
    }

    private static void updateMessage() {
        if (screenTicks == 1 && saveOnMessage) {
            saveOnMessage = false;
            syncSettings(true);
        }
        if (screenTicks < 5) {
            return;
        }
        if (screenTicks == 5) {
            rebuildFlags = -1;
        }
        if (pressedKeys != 0 || screenTicks > 60) {
            rebuildFlags = -1;
            popMenu();
        }
    }

    private static void drawTextBubble(Graphics graphics) {
        if (messageSource.params[1] >= 0) {
            byte[] data = getText(messageSource.params[1]);
            short[] lines = auxFont.wrapText(data, 178);
            auxFont.lineGap = 3;
            auxFont.setPalette(4);
            graphics.setColor(16711680);
            graphics.fillRoundRect(23, 0, 184, 43, 10, 10);
            graphics.setColor(16777215);
            graphics.fillRoundRect(24, 1, 182, 41, 10, 10);
            sprites[10].drawFrame(graphics, 75, 24, 21, 0);
            auxFont.drawLines(data, lines, 115, 20, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
            GameObject.focused.setAnim(1);
        }
    }

    private static void drawPanel(Graphics graphics, int textId) {
        fillBlend(graphics, 0, 66, 208, 50, 0xFF0000, 0xF3A616);
        sprites[9].drawFrame(5, 2, 104, 0);
        font.setPalette(0);
        font.drawText(getText(textId), 114, 91, Graphics.HCENTER | Graphics.VCENTER);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 66, 208, 1);
        graphics.fillRect(0, 116, 208, 1);
    }

    /**
     * Fills one rectangle in colorFrom's colour; colorTo is not used.
     */
    private static void fillBlend(Graphics graphics, int x, int y, int width, int height, int colorFrom, int colorTo) {
        int redFrom = colorFrom >> 16;
        int greenFrom = colorFrom >> 8 & 255;
        int blueFrom = colorFrom & 255;
        if (y + height > 208) {
            height = 208 - y;
        }
        if (x + width > 208) {
            width = 208 - x;
        }
        graphics.setColor(redFrom, greenFrom, blueFrom);
        graphics.fillRect(x, y, width, height);
    }

    private static void fillBlendArgb(Graphics graphics, int x, int y, int width, int height, int colorFrom, int colorTo) {
        if (y + height > 208) {
            height = 208 - y;
        }
        if (x + width > 208) {
            width = 208 - x;
        }
        graphics.setColor(colorFrom);
        graphics.fillRect(x, y, width, height);
    }

    private static void drawBanner(Graphics graphics, int y, int height, int colorTop, int colorBottom, int lineColor) {
        fillBlendArgb(graphics, 0, y, 208, height, colorTop, colorBottom);
        graphics.setColor(lineColor);
        graphics.fillRect(0, y - 1, 208, 1);
        graphics.fillRect(0, y + height, 208, 1);
    }

    private static void beginLevel() {
        setGameState(0);
        stopSound();
        // The linked type 15, variant 33 sound takes priority over the per-level sounds chosen
        // from levelTypes.
        if (activeActor.linked != null && activeActor.linked.type == 15 && activeActor.linked.variant == 33) {
            playSound(24);
        } else if (levelTypes[levelIndex] == 2) {
            playSound(18);
        } else if (levelTypes[levelIndex] == 1) {
            playSound(20);
        } else {
            playSound(23);
        }
        refreshSprites();
        if (gameState == 110) {
            // This state finishes the scroll inside this call instead of animating it, and skips
            // updateCamera.
            while (letterboxSize < 16) {
                updateCutscene();
            }
            return;
        }
        updateCamera();
    }

    private static void updateIntroPages() {
        if ((pressedKeys & 0x408000) != 0 || (pressedKeys & 0x4020) != 0) {
            ++introPage;
        }
        if (introPage > textPages[levelIndex].length - 1 || ((pressedKeys & 0x810000) != 0 && introPage != textPages[levelIndex].length - 1)) {
            GameCanvas.beginLevel();
        }
    }

    private static void drawPagedText(Graphics graphics) {
        if (textPages[levelIndex].length > 1) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 208, 208);
            if (introPage == textPages[levelIndex].length - 1) {
                GameCanvas.paintSoftKeys(graphics, 57, 60);
            } else {
                GameCanvas.paintSoftKeys(graphics, 57, 58);
            }
            font.setPalette(0);
            drawBanner(graphics, 9, 20, -3004672, -181746, 0xFFFFFF);
            font.drawText(GameCanvas.getText(textPages[levelIndex][0]), 104, 19, Graphics.HCENTER | Graphics.VCENTER);
            short[] lines = font.wrapText(GameCanvas.getText(textPages[levelIndex][introPage]), 198);
            font.lineGap = 5;
            int textHeight = font.getLineHeight() * lines[0] + font.lineGap * (lines[0] - 1);
            if (textHeight > 143) {
                // Text taller than the panel scrolls upward and restarts from the bottom.
                drawBanner(graphics, 34, 153, -847151431, -843467302, 0xFFFFFF);
                graphics.setClip(0, 35, 208, 151);
                if (slideTimer <= 141 + textHeight) {
                    --slideY;
                    ++slideTimer;
                } else {
                    slideY = 169;
                    slideTimer = 0;
                }
                font.drawLines(graphics, GameCanvas.getText(textPages[levelIndex][introPage]), lines, 104, slideY, 0, -1, Graphics.HCENTER | Graphics.TOP);
                graphics.setClip(0, 0, 208, 208);
            } else {
                drawBanner(graphics, (208 - textHeight - 10) >> 1, textHeight + 10, -847151431, -843467302, 0xFFFFFF);
                font.drawLines(graphics, GameCanvas.getText(textPages[levelIndex][introPage]), lines, 104, 104, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    private static void loadHeaderData() {
        byte[] headerData = GameCanvas.readResource(levelIndex + 9);
        // Map size is stored as two little-endian 16-bit values.
        mapWidth = (short)((headerData[0] & 0xFF) + ((headerData[1] & 0xFF) << 8));
        mapHeight = (short)((headerData[2] & 0xFF) + ((headerData[3] & 0xFF) << 8));
        System.gc();
        layoutData = GameCanvas.readResource(levelIndex + 18);
        levelData = readResource(levelIndex + 27);
    }

    private static void prepareLevel() {
        resetFlag = 0;
        frameCount = 0;
        actionCount = 0;
        bankCount = -1;
        elapsed = 0;
        shakeX = 0;
        shakeY = 0;
        shakeOffsetX = 0;
        shakeOffsetY = 0;
        cameraDelay = 0;
        loadLevelData(levelData);
        resetInput(4);
        viewTop = 0;
        clipHeight = 208;
        activeAction = null;
        messageSource = null;
        letterboxOffset = 0;
        deferring = false;
        loadLevel(false, false, 0, true);
        handleScriptCommand(112, -1, -1);
    }

    public static void enterScene(int sceneId, int x, int y, int direction) {
        playedLevel = levelIndex;
        boolean isKnown = false;
        boolean isListed = false;
        newlyUnlockedLevel = -1;
        int i = 0;
        while (i < levelIds.length) {
            if (levelIds[i] != sceneId) {
                ++i;
                continue;
            }
            isKnown = true;
            isListed = true;
            // unlockedLevels is one past the highest levelIds position reached. newlyUnlockedLevel
            // is set only when a scene raises it.
            if (unlockedLevels < i + 1) {
                unlockedLevels = i + 1;
                newlyUnlockedLevel = i;
            }
            break;
        }
        if (GameObject.health == GameObject.maxHealth) {
            healthBonus = 500;
        } else {
            healthBonus = 0;
        }
        if (isListed) {
            GameObject.health = GameObject.maxHealth;
            GameObject.damage = 0;
            startHealth = GameObject.health;
        }
        syncSettings(true);
        if (sceneId == 1000) {
            savedLevel = -1;
            resetStack();
            setScreen(100);
            extraPageShown = false;
            redrawFlags = -1;
            rebuildFlags = -1;
            return;
        }
        levelIndex = sceneId;
        savedPlayerX = x / 16 * 16 << 8;
        savedPlayerY = y / 16 * 16 << 8;
        activeActor.setAction(0);
        activeActor.setDirection(direction);
        pickLoadingTip();
        if (isKnown) {
            screenTicks = -1;
            endingPending = false;
            resetScore();
            setScreen(25);
            resultsStep = -1;
            rowSlideX = 104;
            resultsOffsetY = 0;
            instantTally = false;
            rowStartX = 104;
        } else {
            setScreen(10);
        }
        saveAfterLoad = true;
        restoreSaved = false;
        redrawFlags = -1;
    }

    private static void resetGame() {
        playedLevel = -1;
        levelIndex = 0;
        GameObject.health = GameObject.maxHealth;
        GameObject.damage = 0;
        GameObject.coins = 0;
        GameObject.keys = 0;
        startHealth = GameObject.health;
        money = 0;
        for (int i = 0; i < upgradeLevels.length; ++i) {
            GameCanvas.upgradeLevels[i] = 0;
        }
        saveAfterLoad = true;
        restoreSaved = false;
        GameCanvas.resetStats();
        GameCanvas.resetWorld();
    }

    private static void resetWorld() {
        redrawFlags = -1;
        rebuildFlags = -1;
        focusSprite = activeActor;
        cameraMode = 0;
        centerOffsetX = 0;
        centerOffsetY = 0;
        banner = 0;
        GameCanvas.pickLoadingTip();
        newlyUnlockedLevel = -1;
        GameCanvas.setScreen(10);
        restorePosition = false;
        shakeX = 0;
        shakeY = 0;
        shakeOffsetX = 0;
        shakeOffsetY = 0;
        cameraDelay = 0;
    }

    public static void setShakeX(int strength) {
        shakeX = (byte)strength;
    }

    public static void setShakeY(int strength) {
        shakeY = (byte)strength;
    }

    private static void switchLevel(int newLevelIndex) {
        while (stackTop >= 1) {
            GameCanvas.popMenu();
        }
        GameCanvas.pushMenu();
        playedLevel = -1;
        levelIndex = newLevelIndex;
        saveAfterLoad = true;
        restoreSaved = false;
        GameObject.health = GameObject.maxHealth;
        GameObject.damage = 0;
        startHealth = GameObject.health;
        GameCanvas.resetWorld();
    }

    private static void pickLoadingTip() {
        tipText = GameCanvas.getText(93 + GameCanvas.randomInt(41));
    }

    private static void drawLevelIntro(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, 208, 208);
        graphics.fillRect(0, 0, 208, 208);
        auxFont.setPalette(0);
        auxFont.lineGap = 6;
        int textY = 69;
        // With a highlight, a heading joining blob 91 and blob 78 + newlyUnlockedLevel is drawn,
        // and the title text moves down to y 104.
        if (newlyUnlockedLevel != -1) {
            byte[] data = concat(getText(91), getText(78 + newlyUnlockedLevel));
            font.setPalette(0);
            font.lineGap = 6;
            short[] lines = font.wrapText(data, 200);
            drawBanner(graphics, 5, 48, -3004672, -181746, 0xFFFFFF);
            font.drawLines(graphics, data, lines, 104, 10, 0, -1, Graphics.HCENTER | Graphics.TOP);
            textY = 104;
        }
        short[] lines = auxFont.wrapText(tipText, 200);
        int textHeight = lines[0] * (auxFont.getLineHeight() + auxFont.lineGap);
        auxFont.drawLines(graphics, tipText, lines, 104, textY, 0, -1, Graphics.HCENTER | Graphics.VCENTER);
        if (tipSubtitle != null) {
            short[] subLines = auxFont.wrapText(tipSubtitle, 200);
            auxFont.drawLines(graphics, tipSubtitle, subLines, 204, textY + textHeight / 2 + 16, 0, -1, Graphics.RIGHT | Graphics.TOP);
        }
        auxFont.setPalette(0);
        if (screenTicks == 14) {
            // Blinking prompt once loading is complete.
            auxFont.setPalette(animTick % 14 < 7 ? 0 : 1);
            auxFont.drawText(getText(69), 104, 176, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            drawTextEntry(auxFont, graphics, 70, 104, 176, Graphics.HCENTER | Graphics.VCENTER);
            // The intro's progress bar runs over 12 stages. drawCleanupProgress below uses 6.
            drawProgressBar(graphics, 192, screenTicks, 12);
        }
    }

    private static void drawCleanupProgress(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, 208, 208);
        graphics.fillRect(0, 0, 208, 208);
        GameCanvas.drawTextEntry(auxFont, graphics, 70, 104, 104, Graphics.HCENTER | Graphics.VCENTER);
        GameCanvas.drawProgressBar(graphics, 138, screenTicks, 6);
    }

	public static void showFailMessage(int messageId)
	{
		failTextId = messageId;
		setScreen(4);
		pendingState = -1;

		setGameState(11);

		tickCount = 0;
		rebuildFlags = -1;
		redrawFlags = -1;
	}

	private static void updateFailMessage()
	{
		tickCount++;

		if (tickCount == 5)
		{
			stopSound();
			playSound(19);
		}

		if (tickCount > 6 && pressedKeys != 0 && (pressedKeys & 0x100000) == 0)
		{
			attempts++;

			restoreSaved = true;
			saveAfterLoad = false;
			releaseSprites();
			newlyUnlockedLevel = -1;
			setScreen(10);
			screenTicks = 0;
			redrawFlags = -1;
			rebuildFlags = -1;
		}
	}

	private static void drawFailMessage(Graphics aGraphics)
	{
		aGraphics.setClip(0, 0, 208, 208);

		// Any non-zero rebuildFlags, such as the -1 set by showFailMessage and the update methods,
		// rebuilds the off-screen background once. Later frames only copy the image.
		if (rebuildFlags != 0)
		{
			rebuildFlags = 0;

			bufferGraphics.setClip(0, 0, 208, 208);

			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 0, 208, 208);

			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 54, 208, 100);

			bufferGraphics.setColor(16711680);
			bufferGraphics.drawLine(0, 53, 208, 53);
			bufferGraphics.drawLine(0, 154, 208, 154);

			Sprite.setGraphics(bufferGraphics);

			if (failTextId == 64)
			{
				font.setPalette(1);
				font.drawTextBlock(getText(63), 104, 63, Graphics.HCENTER | Graphics.VCENTER);
			}

			font.setPalette(0);
			byte[] buffer = getText(failTextId);
			short[] lines = font.wrapText(buffer, 178);
			font.drawLines(buffer, lines, 104, 104 + (failTextId == 64 ? 1 : -10), 0, -1, Graphics.HCENTER | Graphics.VCENTER);

		} // end update background buffer

		aGraphics.drawImage(bufferImage, 0, 0, 0);

		Sprite.setGraphics(aGraphics);

		// The prompt switches palettes every 4 ticks.
		auxFont.setPalette((animTick % 8) < 4 ? 0 : 1);
		auxFont.drawText(getText(69), 104, 208 - (failTextId == 64 ? 39 : 33), Graphics.HCENTER | Graphics.VCENTER);
	}

	private static void drawEnding(Graphics aGraphics)
	{
		if (rebuildFlags != 0)
		{
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 0, 208, 208);

			byte[] buffer;
			if (extraPageShown)
			{
				buffer = getText(357);
			}
			else
			{
				if (sprites[42] != null)
				{
					sprites[42].setPalette(0);
					sprites[42].drawFrame(bufferGraphics, 0, 104, 104, 0);
				}
				else
				{
					bufferGraphics.setColor(0);
					bufferGraphics.fillRect(0, 0, 208, 208);
				}

				buffer = getText(72);

				drawBanner(bufferGraphics, 2, 20, -3004672, -181746, 16777215);

				font.setPalette(0);
				font.drawText(getText(71), 104, 12, Graphics.HCENTER | Graphics.VCENTER);
			}

			drawBanner(bufferGraphics, 24, 160, -847151431, -843467302, 16777215);

			short[] lines = font.wrapText(buffer, 204);

			font.setPalette(0);
			font.lineGap = 3;
			font.drawLines(bufferGraphics, buffer, lines, 104, 104, 0, -1, Graphics.HCENTER | Graphics.VCENTER);

			if (tickCount >= 30)
			{
				auxFont.setPalette(0);
				drawTextEntry(auxFont, bufferGraphics, 69, 104, 193, Graphics.HCENTER | Graphics.VCENTER);
			}
		}

		aGraphics.drawImage(bufferImage, 0, 0, 0);
	}

	private static void updateEnding()
	{
		if (++tickCount == 30)
		{
			rebuildFlags = -1;
		}

		// Keys are ignored for the first 30 ticks, which is also when the prompt appears in
		// drawEnding.
		if ((tickCount >= 30) && (pressedKeys != 0) && ((pressedKeys & 0x200000) == 0) && ((pressedKeys & 0x100000) == 0))
		{
			if (!extraPageShown && Menu.isReady())
			{
				extraPageShown = true;
				tickCount = 0;

				rebuildFlags = -1;
				return;
			}

			loadMenu(mainMenu, 1);
			setScreen(2);

			if (Menu.isReady())
			{
				pushMenu();
				handleAction(61);
				return;
			}

			prepareReturnToMenu();
			setScreen(11);
		}
	}

	private static void drawMapImage(int aX, int aY)
	{
		sprites[46].drawFrame(0, aX, aY, 0);
	}

	private static void drawShop(Graphics aGraphics)
	{
		if (shopBackdropDirty)
		{
			bufferGraphics.setClip(0, 0, 208, 208);
			bufferGraphics.setColor(4899);
			bufferGraphics.fillRect(0, 0, 208, 208);
			Sprite.setGraphics(bufferGraphics);
			// map rows are 16 pixels high; show the bottom of the map
			drawMapImage(0, -(mapHeight * 16 - 208));
			Sprite.releaseAll();
			sprites[46] = null;
			bufferGraphics.setClip(0, 0, 208, 208);
			sprites[8].drawFrame(18, 104, 92, 0);
			Sprite.setGraphics(aGraphics);
			shopBackdropDirty = false;
		}

		aGraphics.setClip(0, 0, 208, 208);
		aGraphics.drawImage(bufferImage, 0, 0, 0);

		if (shopState != 4)
		{
			drawShopInfo(true);
		}

		if (upgradeLevels[activeSlot] == 1)
		{
			font.drawText(getText(380), 104, 72, Graphics.HCENTER);
		}

		switch (shopState)
		{
		case 0:
			paintShopkeeper(aGraphics);
			paintPlayer(aGraphics);

			if (activeSlot != 0 && activeSlot != 4)
			{
				paintTarget(aGraphics);
			}

			aGraphics.setClip(0, 0, 208, 208);

			if (activeSlot == 0 || activeSlot == 4)
			{
				selectorSprite.draw(aGraphics);
			}

			if (shopFromMenu)
			{
				paintSoftKeys(aGraphics, 53, 60);
				break;
			}
			paintSoftKeys(aGraphics, 57, 60);
			break;

		case 1:
			paintShopkeeper(aGraphics);
			break;

		case 2:
		{
			paintShopkeeper(aGraphics);

			short[] lines = auxFont.wrapText(getText(392), 145);
			int bubbleWidth;
			int bubbleHeight;

			if (lines[0] > 1)
			{
				bubbleWidth = 147;
				bubbleHeight = 10 * lines[0];
			}
			else
			{
				bubbleWidth = auxFont.measure(getText(392));
				bubbleHeight = 10;
			}

			shopkeeperSprite.drawBubble(aGraphics, 392, bubbleWidth, bubbleHeight);
		}
		break;

		case 3:
			if (money < upgradeTable[activeSlot][10])
			{
				fillBlendArgb(aGraphics, 0, 100, 208, 60, -847151431, -843467302);
				font.setPalette(1);
				font.drawText(getText(388), 104, 120, Graphics.HCENTER);
				paintSoftKeys(aGraphics, 53, 60);
				break;
			}

			if (upgradeLevels[activeSlot] == 1)
			{
				redrawFlags = -1;
				buyDialogOpen = true;
				showDialog(382, 385, 384);
			}
			break;

		case 4:
		{
			font.setPalette(0);

			aGraphics.setColor(0);
			aGraphics.fillRect(3, 1, 202, 129);
			aGraphics.setColor(-138846);
			aGraphics.fillRect(5, 3, 198, 125);
			aGraphics.setColor(0);
			aGraphics.drawRect(8, 62, 192, 63);

			if (activeSlot != 0 && activeSlot != 4)
			{
				font.drawText(getText(389), 21, 55, Graphics.TOP | Graphics.LEFT);
				font.drawText(getText(390), 21, 67, Graphics.TOP | Graphics.LEFT);
				font.drawText(getText(391), 21, 79, Graphics.TOP | Graphics.LEFT);

				// three stat bars: red shows the maximum, green the current value
				for (int i = 0; i < 3; i++)
				{
					aGraphics.setColor(0);
					aGraphics.drawRect(70, 55 + i * 12, 85, 7);

					aGraphics.setColor(16711680);
					int maxValue = upgradeTable[activeSlot][4 + i * 2];
					aGraphics.fillRect(71, 55 + i * 12 + 1, maxValue * 55 / 100, 6);

					aGraphics.setColor(65280);
					int currentValue = upgradeTable[activeSlot][5 + i * 2];
					aGraphics.fillRect(71, 55 + i * 12 + 1, currentValue * 55 / 100, 6);
				}
			}
			else
			{
				font.drawText(getText(393), 21, 67, Graphics.TOP | Graphics.LEFT);

				aGraphics.setColor(0);
				aGraphics.drawRect(70, 67, 85, 7);
				aGraphics.setColor(16711680);
				aGraphics.fillRect(71, 68, 8, 6);
				aGraphics.setColor(65280);
			}

			font.setPalette(0);
			short[] lines = font.wrapText(getText(upgradeTable[activeSlot][1]), 182);
			font.drawLines(aGraphics, getText(upgradeTable[activeSlot][1]), lines, 104, 183, 0, -1, Graphics.HCENTER | Graphics.VCENTER);

			paintPlayer(aGraphics);
			drawShopInfo(false);

			if (upgradeLevels[activeSlot] == 1)
			{
				font.drawText(getText(394), 104, 72, Graphics.HCENTER);
			}

			font.drawText(getText(395), 104, 72, Graphics.HCENTER);
		}
		break;

		default:
			break;
		}

		Sprite.setGraphics(aGraphics);
	}

	private static void updateShop()
	{
		switch (shopState)
		{
		case 0:
		{
			boolean shoot = playerSprite.isAnimEnded();
			boolean targetDone = targetSprite.isAnimEnded();

			playerSprite.update();
			shopkeeperSprite.update();

			if (activeSlot != 0 && activeSlot != 4)
			{
				targetSprite.update();
			}
			else
			{
				if (activeSlot == 0)
				{
					selectorSprite.setAnim(0);
				}
				else
				{
					selectorSprite.setAnim(1);
				}
				selectorSprite.update();
			}

			// Table column 11 is -1 when a slot has no target animation. Otherwise columns 11 +
			// direction * 2 and the one after hold two animations for player direction 0 or 1, so a
			// direction outside 0..1 would read past column 14.
			if (upgradeTable[activeSlot][11] == -1)
			{
				targetSprite.setAnim(0);
			}
			else if (playerSprite.anim != 0 && playerSprite.anim != 1)
			{
				if (targetDone && targetSprite.anim != upgradeTable[activeSlot][11 + (playerSprite.direction * 2)])
				{
					targetSprite.setAnim(upgradeTable[activeSlot][11 + (playerSprite.direction * 2)]);
				}
			}
			else if (targetDone)
			{
				targetSprite.setAnim(upgradeTable[activeSlot][11 + (playerSprite.direction * 2) + 1]);
			}

			// BACK
			if ((pressedKeys & 0x408000) != 0)
			{
				if (shopFromMenu)
				{
					shopFromMenu = false;
					loadMenu(mainMenu, menuSelection);
					setScreen(2);
					Sprite.releaseAll();
					sprites[34] = null;
					sprites[6] = null;
					playerSprite = null;
					selectorSprite = null;
					targetSprite = null;
					shopkeeperSprite = null;
					return;
				}

				if (endingPending)
				{
					setScreen(100);
					return;
				}

				playerSprite = null;
				selectorSprite = null;
				targetSprite = null;
				shopkeeperSprite = null;

				setScreen(10);
				releaseSprites();
				return;
			}

			if ((pressedKeys & 0x1010) != 0)
			{
				redrawFlags = -1;
				playSound(13);

				activeSlot--;
				if (activeSlot < 0)
				{
					activeSlot = shopSlotCount - 1;
				}
				// At least one slot in 0..shopSlotCount-1 must pass isAccessible, or this loop and the
				// one below never end. Both loops wrap around, so from slot 0 a left press lands
				// on shopSlotCount-1.
				while (!isAccessible(activeSlot))
				{
					activeSlot--;
					if (activeSlot < 0)
					{
						activeSlot = shopSlotCount - 1;
					}
				}

				playerSprite.direction = 1;
				playerSprite.x = upgradeTable[activeSlot][15] << 8;
				playerSprite.setAnim(upgradeTable[activeSlot][2] + playerSprite.direction);
			}
			else if ((pressedKeys & 0x2040) != 0)
			{
				redrawFlags = -1;
				playSound(13);

				activeSlot++;
				if (activeSlot > (shopSlotCount - 1))
				{
					activeSlot = 0;
				}
				while (!isAccessible(activeSlot))
				{
					activeSlot++;
					if (activeSlot > (shopSlotCount - 1))
					{
						activeSlot = 0;
					}
				}

				playerSprite.direction = 1;
				playerSprite.x = upgradeTable[activeSlot][15] << 8;
				playerSprite.setAnim(upgradeTable[activeSlot][2] + playerSprite.direction);
			}

			if ((pressedKeys & 0x4020) != 0 && upgradeLevels[activeSlot] == 1)
			{
				shopState = 3;
			}

			// Each time an animation other than 0 or 1 ends, direction flips and the pose holds 20 ticks.
			// Once cooldown drops below 0, the slot's idle animation (column 2 plus direction) is set
			// again on every frame.
			if (shoot && (playerSprite.anim != 0) && (playerSprite.anim != 1))
			{
				cooldown = 20;
				playerSprite.direction = 1 - playerSprite.direction;
				if (playerSprite.direction == 0)
				{
					if (upgradeTable[activeSlot][15] != 88)
					{
						playerSprite.x = 36608;
					}
				}
				else
				{
					playerSprite.x = upgradeTable[activeSlot][15] << 8;
				}

				playerSprite.setAnim(playerSprite.direction);
			}

			if (cooldown >= 0)
			{
				--cooldown;
			}

			if (cooldown < 0)
			{
				playerSprite.setAnim(upgradeTable[activeSlot][2] + playerSprite.direction);
				return;
			}
		}
		break;

		// Until shopkeeperSprite's animation triggers, nothing else runs. Then it drops flag 0x20000,
		// moves to pixel x 30 and switches to state 2. State 2 returns to browsing (0) the same
		// way.
		case 1:
		{
			shopkeeperSprite.update();

			if (shopkeeperSprite.isAnimEnded())
			{
				shopkeeperSprite.flags &= ~0x20000;
				shopkeeperSprite.setAnim(2);
				shopkeeperSprite.x = 30 << 8;
				shopState = 2;
				return;
			}
		}
		break;

		case 2:
		{
			shopkeeperSprite.update();

			if (shopkeeperSprite.isAnimEnded())
			{
				shopkeeperSprite.setAnim(0);
				shopState = 0;
				return;
			}
		}
		break;

		// Back leaves the confirm state, except when the slot has level 1 and money covers
		// the price in column 10. In that case the draw code has already opened the dialog.
		case 3:
			if ((upgradeLevels[activeSlot] != 1 || money < upgradeTable[activeSlot][10]) && (pressedKeys & 0x408000) != 0)
			{
				shopState = 0;
			}
			break;

		case 4:
		{
			boolean shoot = playerSprite.isAnimEnded();

			playerSprite.update();

			if (shoot)
			{
				cooldown = 20;
				playerSprite.setAnim(playerSprite.direction);
			}

			if (cooldown >= 0)
			{
				--cooldown;
			}

			if (cooldown < 0)
			{
				playerSprite.setAnim(upgradeTable[activeSlot][2] + playerSprite.direction);
			}

			if ((pressedKeys & 1) != 0)
			{
				shopState = 0;
				return;
			}

			if ((pressedKeys & 0x4020) != 0 && upgradeLevels[activeSlot] == 1)
			{
				shopState = 3;
			}
		}
		break;

		default:
			break;
		}
	}

	private static void drawShopLoading(Graphics aGraphics)
	{
		aGraphics.setColor(0);
		aGraphics.setClip(0, 0, 208, 208);
		aGraphics.fillRect(0, 0, 208, 208);

		auxFont.setPalette(0);
		auxFont.lineGap = 6;

		short[] lines = auxFont.wrapText(tipText, 200);
		int totalHeight = lines[0] * (auxFont.getLineHeight() + auxFont.lineGap);

		auxFont.drawLines(aGraphics, tipText, lines, 104, 69, 0, -1, Graphics.HCENTER | Graphics.VCENTER);

		if (tipSubtitle != null)
		{
			short[] subtitleOffsets = auxFont.wrapText(tipSubtitle, 200);
			// The subtitle starts 16 px below the middle of the title block. Its height is lines
			// times (glyph height + lineGap 6).
			auxFont.drawLines(aGraphics, tipSubtitle, subtitleOffsets, 204, 69 + totalHeight / 2 + 16, 0, -1, Graphics.RIGHT | Graphics.TOP);
		}

		auxFont.setPalette(0);

		if (screenTicks == 7)
		{
			// The final step shows a prompt that switches palettes every 7 ticks instead of the
			// progress bar.
			auxFont.setPalette((animTick % 14) < 7 ? 0 : 1);
			auxFont.drawText(getText(69), 104, 176, Graphics.HCENTER | Graphics.VCENTER);
			return;
		}

		drawTextEntry(auxFont, aGraphics, 70, 104, 176, Graphics.HCENTER | Graphics.VCENTER);
		drawProgressBar(aGraphics, 192, screenTicks, 8);
	}

	/**
	 * Each call runs one loading step and returns so the screen can repaint between steps.
	 * drawShopLoading draws screenTicks against a total of 8.
	 */
	private static void updateShopLoading()
	{
		switch (screenTicks)
		{
		case 0:
			stopSound();
			Sprite.releaseAll();

			shopLevelIndex = levelIndex;
			playerPalette = playerPalettes[shopLevelIndex];

			for (int i = 0; i < 40; i++)
			{
				// sprites 6 to 11 are kept
				if ((i < 7 || i >= 12) && i != 6)
				{
					sprites[i] = null;
				}
			}

			sprites[46] = null;
			camera.x = 0;
			camera.y = 0;
			viewLeft = viewTop = 0;
			return;

		case 1:
			if (sprites[34] == null)
			{
				loadResource("/d8", false);
				sprites[34] = new Sprite();
				sprites[34].load(readResource(0), 0);
				sprites[34].buildPalette(0, 0, -1, -1);
				sprites[34].finish();
				clearResources();
				return;
			}
			break;

		case 2:
			if (levelTypes[levelIndex] == 2)
			{
				if (sprites[6] == null)
				{
					loadResource("/d3", true);
					sprites[6] = new Sprite();
					sprites[6].load(readResource(6), 0);
					sprites[6].buildPalette(0, 0, -1, -1);
					sprites[6].finish();
					clearResources();
					return;
				}
				break;
			}

			if (sprites[6] == null)
			{
				loadResource("/d3", true);
				sprites[6] = new Sprite();
				sprites[6].load(readResource(6), 0);
				sprites[6].buildPalette(0, 0, -1, -1);
				sprites[6].finish();
				clearResources();
				return;
			}
			break;

		case 3:
			if (levelTypes[levelIndex] == 2)
			{
				playerSprite = new GameObject((byte) 1, new int[] { 1 }, 6, spawnX, spawnY, -1);
			}
			else
			{
				playerSprite = new GameObject((byte) 1, new int[] { 1 }, 6, spawnX, spawnY, -1);
			}

			playerSprite.direction = 1;
			playerSprite.x = upgradeTable[activeSlot][15] << 8;
			playerSprite.setAnim(playerSprite.direction);
			return;

		case 4:
		{
			loadResource("/d13", false);
			byte[] mapData = readResource(shopLevelIndex + 9);

			// little-endian 16-bit map size
			mapWidth = (short) ((mapData[0] & 0xff) + ((mapData[1] & 0xff) << 8));
			mapHeight = (short) ((mapData[2] & 0xff) + ((mapData[3] & 0xff) << 8));
			return;
		}

		case 5:
		{
			loadResource("/d10", true);
			sprites[46] = new Sprite();
			sprites[46].load(readResource(levelTypes[shopLevelIndex]), 0);
			clearResources();
			pickLoadingTip();
			return;
		}

		case 6:
			selectorSprite = new GameObject((byte) 1, new int[] { 0 }, 8, 67, 265, -1);
			targetSprite = new GameObject((byte) 1, new int[] { 0 }, 10, 60, 120, -1);
			shopkeeperSprite = new GameObject((byte) 1, new int[] { 1 }, 34, 0, 180, -1);
			shopkeeperSprite.flags |= 0x20000;
			return;

		case 7:
			return;

		case 8:
			if (pressedKeys != 0 && (pressedKeys & 0x100000) == 0 && (pressedKeys & 0x200000) == 0)
			{
				setScreen(13);
				// The selection screen opens in shopState 1, so shopkeeperSprite plays its entry
				// before browsing starts.
				activeSlot = 0;
				shopState = 1;
				cooldown = 20;

				shopBackdropDirty = true;

				if (playedLevel <= 2)
				{
					shopSlotCount = 6;
					return;
				}

				shopSlotCount = upgradeTable.length;
				break;
			}

			screenTicks--; // wait
			return;

		default:
			break;
		}
	}

	private static void drawArrowPointingLeft(Graphics g, int x, int y)
	{
		g.setColor(0);
		g.fillTriangle(x, y, x + 7, y - 5, x + 7, y + 5);
	}

	private static void drawArrowPointingRight(Graphics g, int x, int y)
	{
		g.setColor(0);
		g.fillTriangle(x, y, x - 7, y - 5, x - 7, y + 5);
	}

	private static void drawShopInfo(boolean showArrows)
	{
		font.setPalette(0);
		font.drawText(getText(upgradeTable[activeSlot][0]), 104, 37, Graphics.HCENTER);

		if (showArrows)
		{
			// (2 * screenTicks) % 3 moves the arrows 0 to 2 px apart. They are drawn on frontBuffer,
			// not on the Graphics passed to drawShop.
			drawArrowPointingLeft(frontBuffer, 28 - 2 * screenTicks % 3, 65);
			drawArrowPointingRight(frontBuffer, 180 + 2 * screenTicks % 3, 65);
		}

		// Column 10 is the price shown with " $" and compared with money before a purchase.
		String priceText = "" + upgradeTable[activeSlot][10] + " $";
		String creditsStr = "" + money + " $";

		if (upgradeLevels[activeSlot] == 0)
		{
			font.drawText(getText(386), 104, 60, Graphics.HCENTER);
		}
		else if (upgradeLevels[activeSlot] == 1)
		{
			font.drawText(priceText, 104, 60, Graphics.HCENTER);
		}
		else
		{
			font.drawText(getText(387), 104, 60, Graphics.HCENTER);
		}

		font.setPalette(0);
		font.drawText(creditsStr, 30, 15, Graphics.HCENTER);
	}

	private static void paintPlayer(Graphics graphics)
	{
		int renderX = ((playerSprite.x + camera.x - playerSprite.offX) >> 8) + viewLeft;
		int renderY = ((playerSprite.y + camera.y - playerSprite.offY) >> 8) + viewTop;

		if (shopState == 4)
		{
			renderY -= 87;
			renderX += 39;
		}

		Sprite spriteSheet = null;
		if (levelTypes[levelIndex] == 2)
		{
		}

		spriteSheet = sprites[6];

		spriteSheet.setPalette(playerPalette);

		int renderFrameIndex = spriteSheet.frameBase[playerSprite.anim] + playerSprite.frame;

		int renderFrameOffsetX = (playerSprite.flags & 1) != 0 ? (-spriteSheet.offsetsX[renderFrameIndex]) : (spriteSheet.offsetsX[renderFrameIndex]);
		int renderFrameOffsetY = (playerSprite.flags & 2) != 0 ? (-spriteSheet.offsetsY[renderFrameIndex]) : (spriteSheet.offsetsY[renderFrameIndex]);

		drawIcon(graphics, renderX + renderFrameOffsetX, renderY + renderFrameOffsetY + 1);

		// Bit 0x10000 is masked out so it never reaches drawAnimFrame.
		spriteSheet.drawAnimFrame(graphics, playerSprite.anim, playerSprite.frame, renderX, renderY, playerSprite.flags & ~0x10000);
	}

	private static void paintShopkeeper(Graphics graphics)
	{
		int pX = ((shopkeeperSprite.x + camera.x - shopkeeperSprite.offX) >> 8) + viewLeft;
		int pY = ((shopkeeperSprite.y + camera.y - shopkeeperSprite.offY) >> 8) + viewTop;

		drawIcon(graphics, shopkeeperSprite.x >> 8, (shopkeeperSprite.y >> 8) - 20);

		sprites[34].drawAnimFrame(graphics, shopkeeperSprite.anim, shopkeeperSprite.frame, pX, pY, shopkeeperSprite.flags & ~0x10000);
	}

	private static void paintTarget(Graphics graphics)
	{
		int pX = ((targetSprite.x + camera.x) >> 8) + viewLeft + 31;
		int pY = ((targetSprite.y + camera.y) >> 8) + viewTop;

		sprites[10].drawAnimFrame(graphics, targetSprite.anim, targetSprite.frame, pX, pY, targetSprite.flags & ~0x10000);
	}

	private static void drawIcon(Graphics graphics, int aX, int aY)
	{
		sprites[7].setPalette(0);
		sprites[7].drawFrame(graphics, 0, aX, aY, 0);
	}


    private static boolean isAccessible(final int slot)
    {
        if (upgradeTable[slot][16] == 2)
        {
            return true;
        }
        if (upgradeTable[slot][16] == 0 && GameCanvas.levelTypes[GameCanvas.levelIndex] != 2)
        {
            return false;
        }
        if (upgradeTable[slot][16] == 1 && GameCanvas.levelTypes[GameCanvas.levelIndex] == 2)
        {
            return false;
        }
        return true;
    }

    public static int findSpriteSlot(final int id)
    {
        for (int slot = 0; slot < 328; ++slot)
        {
            if (GameCanvas.actorSlots[slot] != null && GameCanvas.actorSlots[slot].id == id)
            {
                return slot;
            }
        }
        return -1;
    }

    public static int findHudSlot(final int id)
    {
        for (int slot = 0; slot < GameCanvas.hudCount; ++slot)
        {
            if (GameCanvas.hudSprites[slot] != null && GameCanvas.hudSprites[slot].id == id)
            {
                return slot;
            }
        }
        return -1;
    }

    public static int findItemSlot(final int searchId)
    {
        for (int i = 0; i < GameCanvas.itemSprites.length; ++i)
        {
            if (GameCanvas.itemSprites[i] != null && GameCanvas.itemSprites[i].id == searchId)
            {
                return i;
            }
        }
        return -1;
    }

    public static void addSprite(final GameObject sprite)
    {
        insertSprite(sprite, (byte) 6);
    }

    private static void insertSprite(final GameObject sprite, final byte layer)
    {
        sprite.layer = layer;
        if (GameCanvas.deferring)
        {
            if (GameCanvas.deferredCount == 50)
            {
                return;
            }
            GameCanvas.deferredSprites[GameCanvas.deferredCount++] = sprite;
            return;
        }
        else
        {
            if (GameCanvas.activeSpriteCount == 200)
            {
                return;
            }
            for (int i = 0; i < 328; ++i)
            {
                if (GameCanvas.actorSlots[i] == null)
                {
                    GameCanvas.actorSlots[i] = sprite;
                    break;
                }
            }
            // Keep the active list ordered by layer
            int pos;
            for (pos = GameCanvas.activeSpriteCount; pos > 0 && GameCanvas.activeSprites[pos - 1].layer > layer; --pos)
            {
            }
            for (int j = GameCanvas.activeSpriteCount; j > pos; --j)
            {
                GameCanvas.activeSprites[j] = GameCanvas.activeSprites[j - 1];
            }
            GameCanvas.activeSprites[pos] = sprite;
            ++GameCanvas.activeSpriteCount;
            for (int i = 0; i < GameCanvas.activeSpriteCount; ++i)
            {
                GameCanvas.drawOrder[i] = i;
            }
            return;
        }
    }

    private static void addHudSprite(final GameObject sprite)
    {
        if (GameCanvas.hudCount == 10)
        {
            return;
        }
        GameCanvas.hudSprites[GameCanvas.hudCount] = sprite;
        ++GameCanvas.hudCount;
    }

    private static void addStaticSprite(final GameObject sprite)
    {
        if (GameCanvas.staticCount == 128)
        {
            return;
        }
        for (int i = 0; i < 328; ++i)
        {
            if (GameCanvas.actorSlots[i] == null)
            {
                GameCanvas.actorSlots[i] = sprite;
                break;
            }
        }
        GameCanvas.staticSprites[GameCanvas.staticCount] = sprite;
        ++GameCanvas.staticCount;
    }

    public static void addToPool(final GameObject sprite, final GameObject[] pool)
    {
        for (int i = 0; i < pool.length; ++i)
        {
            // A slot whose sprite has type 0 is overwritten. With no free slot, the sprite is
            // dropped.
            if (pool[i] == null || pool[i].type == 0)
            {
                pool[i] = sprite;
                break;
            }
        }
    }

    public static int indexOfSprite(final int searchId, final GameObject[] pool)
    {
        for (int i = 0; i < pool.length; ++i)
        {
            // Sprites with type 0 count as absent.
            if (pool[i] != null && pool[i].type != 0 && pool[i].id == searchId)
            {
                return i;
            }
        }
        return -1;
    }

    private static void refreshSprites()
    {
        int removed = 0;
        GameCanvas.deferring = true;
        for (int i = 0; i < GameCanvas.activeSpriteCount; ++i)
        {
            final GameObject sprite = GameCanvas.activeSprites[i];
            // The active actor is skipped here and ticked once after the loop, so this loop never
            // removes it, even at type 0.
            if (sprite != GameCanvas.activeActor && sprite != null)
            {
                if (sprite.type == 0)
                {
                    for (int j = 0; j < 328; ++j)
                    {
                        if (GameCanvas.actorSlots[j] == sprite)
                        {
                            GameCanvas.actorSlots[j] = null;
                            break;
                        }
                    }
                    GameCanvas.activeSprites[i] = null;
                    ++removed;
                }
                else
                {
                    sprite.update();
                }
            }
        }
        for (int i = 0; i < GameCanvas.tileSpriteCount; ++i)
        {
            GameCanvas.tileSprites[i].update();
        }
        GameCanvas.activeActor.tick();
        for (int i = 0; i < GameCanvas.buildings.length; ++i)
        {
            // Only buildings of type 3 that are visible and whose anim equals 16, 18, 22, 30
            // or 48 plus their direction spawn an effect.
            if (GameCanvas.buildings[i] != null && GameCanvas.buildings[i].type == 3 && GameCanvas.buildings[i].visible && (GameCanvas.buildings[i].anim == 16 + GameCanvas.buildings[i].direction || GameCanvas.buildings[i].anim == 18 + GameCanvas.buildings[i].direction || GameCanvas.buildings[i].anim == 22 + GameCanvas.buildings[i].direction || GameCanvas.buildings[i].anim == 30 + GameCanvas.buildings[i].direction || GameCanvas.buildings[i].anim == 48 + GameCanvas.buildings[i].direction))
            {
                final int[] box = GameCanvas.buildings[i].getPixelBounds();
                if (GameObject.isInView(box) && GameCanvas.buildings[i].frame != GameCanvas.buildings[i].prevFrame)
                {
                    // y has 8 fraction bits, so >> 8 gives pixels. The effect goes at the left
                    // bound when direction is 1, otherwise at the right. deferring is still true
                    // here, so addSprite only queues it.
                    addSprite(new GameObject((byte)13, new int[] { 3, (GameCanvas.buildings[i].y >> 8) - box[1], 0 }, 22, (GameCanvas.buildings[i].direction == 1) ? box[0] : box[2], (GameCanvas.buildings[i].y >> 8) + 1, ++GameObject.nextId));
                }
            }
        }
        if (removed > 0)
        {
            // Close the gaps left by removed sprites
            int compact = 0;
            for (int i = 0; i < GameCanvas.activeSpriteCount; ++i)
            {
                if (GameCanvas.activeSprites[i] == null)
                {
                    if (compact <= i)
                    {
                        compact = i + 1;
                    }
                    while (compact < GameCanvas.activeSpriteCount && GameCanvas.activeSprites[compact] == null)
                    {
                        ++compact;
                    }
                    if (compact == GameCanvas.activeSpriteCount)
                    {
                        break;
                    }
                    GameCanvas.activeSprites[i] = GameCanvas.activeSprites[compact];
                    GameCanvas.activeSprites[compact] = null;
                }
            }
            GameCanvas.activeSpriteCount -= removed;
            for (int i = 0; i < GameCanvas.activeSpriteCount; ++i)
            {
                GameCanvas.drawOrder[i] = i;
            }
        }
        for (int i = 0; i < GameCanvas.staticCount; ++i)
        {
            GameCanvas.staticSprites[i].update();
        }
        GameCanvas.deferring = false;
        for (int i = 0; i < GameCanvas.deferredCount; ++i)
        {
            insertSprite(GameCanvas.deferredSprites[i], GameCanvas.deferredSprites[i].layer);
        }
        GameCanvas.deferredCount = 0;
    }


    private static void quickSortKeys(final int low, final int high)
    {
        int i = low;
        int j = high;
        final int pivot = GameCanvas.sortKeys[GameCanvas.sortIndex[(low + high) / 2]];
        while (true)
        {
            if (i >= high || GameCanvas.sortKeys[GameCanvas.sortIndex[i]] >= pivot)
            {
                while (j > low && pivot < GameCanvas.sortKeys[GameCanvas.sortIndex[j]])
                {
                    --j;
                }
                if (i <= j)
                {
                    final int tmp = GameCanvas.sortIndex[i];
                    GameCanvas.sortIndex[i] = GameCanvas.sortIndex[j];
                    GameCanvas.sortIndex[j] = tmp;
                    ++i;
                    --j;
                }
                if (i > j)
                {
                    break;
                }
                continue;
            }
            else
            {
                ++i;
            }
        }
        if (low < j)
        {
            quickSortKeys(low, j);
        }
        if (i < high)
        {
            quickSortKeys(i, high);
        }
    }

    private static void paintSprites(final Graphics g)
    {
        int count = 0;
        final GameObject[] visible = new GameObject[200];
        int k = 0;
        for (int i = 0; i < GameCanvas.activeSpriteCount; ++i)
        {
            GameObject sprite = GameCanvas.activeSprites[i];
            if (sprite != null && sprite.visible)
            {
                visible[count] = sprite;
                ++count;
            }
        }
        // Sort key packs layer, y, negated x and id
        for (int i = 0; i < count; ++i)
        {
            GameCanvas.sortKeys[i] = (visible[i].layer << 28) + (visible[i].y >> 8 << 18) + (-visible[i].x >> 8 << 8) + (visible[i].id & 0xFF);
            GameCanvas.sortIndex[i] = i;
        }
        quickSortKeys(0, count - 1);
        final short[] indices = GameCanvas.layerTiles[0];
        final int listLen = GameCanvas.layerTileCounts[0];
        int tilePos = 0;
        for (int i = 0; i < count; ++i)
        {
            final GameObject sprite = visible[GameCanvas.sortIndex[i]];
            // The layer-0 tile list is sorted by y then x. Each tile is drawn before the first
            // sprite at or below its y; tileY is pixels, shifted here to y's 8-bit fixed point.
            // Sprites sort by layer first, so those below layer 6 draw before any tile.
            while (tilePos < listLen && GameCanvas.tileY[indices[tilePos]] << 8 <= sprite.y && sprite.layer >= 6)
            {
                paintTile(g, indices[tilePos]);
                ++tilePos;
            }
            sprite.draw(g);
        }
        while (tilePos < listLen)
        {
            paintTile(g, indices[tilePos]);
            ++tilePos;
        }
        paintHud(g);
    }

    private static void paintHud(final Graphics g)
    {
        GameCanvas.auxFont.lineGap = 2;
        for (int i = 0; i < GameCanvas.activeSpriteCount; ++i)
        {
            GameObject sprite = GameCanvas.activeSprites[i];
            if (sprite != null && sprite.drawMode != 0)
            {
                if (sprite.type == 3 && sprite.params[16] > 0)
                {
                    sprite.drawOverlay(g, sprite.params[15], sprite.params[17], sprite.params[18]);
                }
                if (sprite.type == 17 && sprite.params[3] > 0)
                {
                    sprite.drawOverlay(g, sprite.params[0], sprite.params[1], sprite.params[2]);
                }
                if (sprite.type == 27 && sprite.params[15] > 0)
                {
                    sprite.drawOverlay(g, sprite.params[2], sprite.params[3], sprite.params[4]);
                }
            }
        }
        if (GameObject.spawnCount > 0 && GameObject.spawnKind != 192)
        {
            GameCanvas.activeActor.drawOverlay(g, GameObject.spawnKind, GameObject.spawnOffsetX, GameObject.spawnOffsetY);
        }
    }

    private static void clearAllSprites()
    {
        for (int i = 0; i < GameCanvas.buildings.length; ++i)
        {
            GameCanvas.buildings[i] = null;
        }
        for (int i = 0; i < GameCanvas.doorList.length; ++i)
        {
            GameCanvas.doorList[i] = null;
        }
        for (int i = 0; i < GameCanvas.bulletSprites.length; ++i)
        {
            GameCanvas.bulletSprites[i] = null;
        }
        for (int i = 0; i < GameCanvas.enemyList.length; ++i)
        {
            GameCanvas.enemyList[i] = null;
        }
        for (int i = 0; i < GameCanvas.itemSprites.length; ++i)
        {
            GameCanvas.itemSprites[i] = null;
        }
        for (int i = 0; i < GameCanvas.hudSprites.length; ++i)
        {
            GameCanvas.hudSprites[i] = null;
        }
        for (int i = 0; i < GameCanvas.switchList.length; ++i)
        {
            GameCanvas.switchList[i] = null;
        }
        for (int i = 0; i < GameCanvas.doorSprites.length; ++i)
        {
            GameCanvas.doorSprites[i] = null;
        }
        for (int i = 0; i < GameCanvas.itemList.length; ++i)
        {
            GameCanvas.itemList[i] = null;
        }
        for (int i = 0; i < GameCanvas.coinList.length; ++i)
        {
            GameCanvas.coinList[i] = null;
        }
        for (int i = 0; i < GameCanvas.particleSprites.length; ++i)
        {
            GameCanvas.particleSprites[i] = null;
        }
        GameCanvas.bossSprite = null;
        for (int i = 0; i < GameCanvas.gateList.length; ++i)
        {
            GameCanvas.gateList[i] = null;
        }
        for (int i = 0; i < GameCanvas.effectEntities.length; ++i)
        {
            GameCanvas.effectEntities[i] = null;
        }
        GameCanvas.bossA = null;
        GameCanvas.bossActor = null;
        GameCanvas.keyActor = null;
        for (int i = 0; i < GameCanvas.activeSpriteCount; ++i)
        {
            GameCanvas.activeSprites[i] = null;
        }
        for (int i = 0; i < 200; ++i)
        {
            GameCanvas.drawOrder[i] = i;
        }
        for (int i = 0; i < GameCanvas.staticCount; ++i)
        {
            GameCanvas.staticSprites[i] = null;
        }
        for (int i = 0; i < 328; ++i)
        {
            GameCanvas.actorSlots[i] = null;
        }
        for (int i = 0; i < GameCanvas.tileSpriteCount; ++i)
        {
            GameCanvas.tileSprites[i] = null;
        }
        for (int i = 0; i < GameCanvas.deferredCount; ++i)
        {
            GameCanvas.deferredSprites[i] = null;
        }
        GameCanvas.deferredCount = 0;
        GameCanvas.activeSpriteCount = 0;
        GameCanvas.staticCount = 0;
        GameCanvas.hudCount = 0;
        GameCanvas.tileCount = 0;
        GameCanvas.tileSpriteCount = 0;
        for (int i = 0; i < 3; ++i)
        {
            GameCanvas.layerTileCounts[i] = 0;
        }
    }

    private static void addTileEntry(final int layer, final int sheet, final int frame, final int x, final int y)
    {
        if (GameCanvas.tileCount == 100)
        {
            return;
        }
        // A tileSheet of 0 or more marks a sheet-drawn entry in paintTile and buildSpatialGrid.
        GameCanvas.tileSheet[GameCanvas.tileCount] = (byte)sheet;
        GameCanvas.tileSpriteIndex[GameCanvas.tileCount] = (short)frame;
        GameCanvas.tileX[GameCanvas.tileCount] = (short)x;
        GameCanvas.tileY[GameCanvas.tileCount] = (short)y;
        GameCanvas.tileDrawLayer[GameCanvas.tileCount] = (byte)layer;
        ++GameCanvas.tileCount;
    }

    private static void addTileSprite(final int x, final int y, final int id, final int[] params)
    {
        if (GameCanvas.tileCount == 100 || GameCanvas.tileSpriteCount == 25)
        {
            return;
        }
        GameCanvas.tileSprites[GameCanvas.tileSpriteCount] = new GameObject((byte)1, new int[] { params[2] }, params[1], x, y, id);
        GameCanvas.tileSprites[GameCanvas.tileSpriteCount].flags |= 0x10000;
        GameCanvas.tileSprites[GameCanvas.tileSpriteCount].setParam(params[3]);
        if (params[4] == 0)
        {
            GameCanvas.tileSprites[GameCanvas.tileSpriteCount].flags |= 0x40000;
        }
        // tileSheet -1 marks an item-sprite entry, and tileSpriteIndex then holds its tileSprites
        // index.
        GameCanvas.tileSheet[GameCanvas.tileCount] = -1;
        GameCanvas.tileSpriteIndex[GameCanvas.tileCount] = (short)GameCanvas.tileSpriteCount;
        GameCanvas.tileX[GameCanvas.tileCount] = (short)x;
        GameCanvas.tileY[GameCanvas.tileCount] = (short)y;
        switch (params[0])
        {
            case 0:
            {
                GameCanvas.tileSprites[GameCanvas.tileSpriteCount].layer = 6;
                GameCanvas.tileDrawLayer[GameCanvas.tileCount] = 0;
                break;
            }
            case 1:
            {
                GameCanvas.tileSprites[GameCanvas.tileSpriteCount].layer = 7;
                GameCanvas.tileDrawLayer[GameCanvas.tileCount] = 1;
                break;
            }
            case 2:
            {
                GameCanvas.tileSprites[GameCanvas.tileSpriteCount].layer = 2;
                GameCanvas.tileDrawLayer[GameCanvas.tileCount] = 0;
                break;
            }
        }
        ++GameCanvas.tileSpriteCount;
        ++GameCanvas.tileCount;
    }

    private static void sortTileIndices(final int low, final int high, final short[] indices, final short[] majorKeys, final short[] minorKeys)
    {
        int i = low;
        int j = high;
        // The key puts majorKeys in the high 16 bits and minorKeys, masked unsigned, in the low 16.
        // Callers pass tileY as majorKeys and tileX as minorKeys, so entries order by y then x.
        // Example: y 3 and x 5 give 0x30005. Because of the mask, a negative minor key sorts last.
        final int pivot = (majorKeys[indices[(low + high) / 2]] << 16) + (minorKeys[indices[(low + high) / 2]] & 0xFFFF);
        while (true)
        {
            if (i >= high || (majorKeys[indices[i]] << 16) + (minorKeys[indices[i]] & 0xFFFF) >= pivot)
            {
                while (j > low && pivot < (majorKeys[indices[j]] << 16) + (minorKeys[indices[j]] & 0xFFFF))
                {
                    --j;
                }
                if (i <= j)
                {
                    final short tmp = indices[i];
                    indices[i] = indices[j];
                    indices[j] = tmp;
                    ++i;
                    --j;
                }
                if (i > j)
                {
                    break;
                }
                continue;
            }
            else
            {
                ++i;
            }
        }
        if (low < j)
        {
            sortTileIndices(low, j, indices, majorKeys, minorKeys);
        }
        if (i < high)
        {
            sortTileIndices(i, high, indices, majorKeys, minorKeys);
        }
    }

    // Buckets every tile entry into the 64-pixel grid cells it overlaps
    private static void buildSpatialGrid()
    {
        GameCanvas.lastCellX = -1;
        GameCanvas.lastCellY = -1;
        GameCanvas.gridCols = (GameCanvas.mapWidth * 16 + 64 - 1) / 64;
        GameCanvas.gridRows = (GameCanvas.mapHeight * 16 + 64 - 1) / 64;
        GameCanvas.cellStart = new short[GameCanvas.gridCols * GameCanvas.gridRows + 1];
        if (GameCanvas.tileCount == 0)
        {
            return;
        }
        final short[] cellOf = new short[GameCanvas.gridCols * GameCanvas.gridRows];
        final int[] box = new int[4];
        int total = 0;
        for (int entry = 0; entry < GameCanvas.tileCount; ++entry)
        {
            if (GameCanvas.tileSheet[entry] >= 0)
            {
                GameCanvas.sprites[GameCanvas.tileSheet[entry]].computeBounds(box, GameCanvas.tileSpriteIndex[entry], GameCanvas.tileX[entry], GameCanvas.tileY[entry], 0);
            }
            else
            {
                // Item sprites give their box in pixels, as computeBounds does.
                System.arraycopy(GameCanvas.tileSprites[GameCanvas.tileSpriteIndex[entry]].getPixelBounds(), 0, box, 0, 4);
            }
            int firstCol = box[0] / 64;
            int firstRow = box[1] / 64;
            if (firstCol < 0)
            {
                firstCol = 0;
            }
            if (firstRow < 0)
            {
                firstRow = 0;
            }
            int lastCol = box[2] / 64;
            int lastRow = box[3] / 64;
            if (lastCol >= GameCanvas.gridCols)
            {
                lastCol = GameCanvas.gridCols - 1;
            }
            if (lastRow >= GameCanvas.gridRows)
            {
                lastRow = GameCanvas.gridRows - 1;
            }
            if (lastCol >= firstCol)
            {
                total += (lastCol - firstCol + 1) * (lastRow - firstRow + 1);
            }
        }
        // Linked lists per cell: links[n] holds the entry, links[n + 1] the next node
        final short[] links = new short[2 * total + 300];
        short link = 1;
        int entries = 0;
        for (int entry = 0; entry < GameCanvas.tileCount; ++entry)
        {
            int firstCol;
            int firstRow;
            int lastCol;
            int lastRow;
            if (GameCanvas.tileSheet[entry] >= 0)
            {
                GameCanvas.sprites[GameCanvas.tileSheet[entry]].computeBounds(box, GameCanvas.tileSpriteIndex[entry], GameCanvas.tileX[entry], GameCanvas.tileY[entry], 0);
                firstCol = box[0] / 64;
                firstRow = box[1] / 64;
                lastCol = box[2] / 64;
                lastRow = box[3] / 64;
            }
            else
            {
                int[] rect = GameCanvas.tileSprites[GameCanvas.tileSpriteIndex[entry]].getRect();
                firstCol = rect[0] >> 8;
                firstCol /= 64;
                firstRow = rect[1] >> 8;
                firstRow /= 64;
                lastCol = rect[2] >> 8;
                lastCol /= 64;
                lastRow = rect[3] >> 8;
                lastRow /= 64;
            }
            if (firstCol < 0)
            {
                firstCol = 0;
            }
            if (firstRow < 0)
            {
                firstRow = 0;
            }
            if (lastCol >= GameCanvas.gridCols)
            {
                lastCol = GameCanvas.gridCols - 1;
            }
            if (lastRow >= GameCanvas.gridRows)
            {
                lastRow = GameCanvas.gridRows - 1;
            }
            if (lastCol >= firstCol)
            {
                for (int row = firstRow; row <= lastRow; ++row)
                {
                    short cell = (short)(firstCol + row * GameCanvas.gridCols);
                    for (int col = firstCol; col <= lastCol; ++col)
                    {
                        links[link] = (short)entry;
                        links[link + 1] = cellOf[cell];
                        cellOf[cell] = link;
                        link += 2;
                        ++entries;
                        ++cell;
                    }
                }
            }
        }
        short pos = 0;
        short k = 0;
        GameCanvas.cellEntries = new short[entries];
        for (int row = 0; row < GameCanvas.gridRows; ++row)
        {
            for (int col = 0; col < GameCanvas.gridCols; ++col)
            {
                GameCanvas.cellStart[k] = pos;
                for (short n = cellOf[k]; n != 0; n = links[n + 1])
                {
                    GameCanvas.cellEntries[pos++] = links[n];
                }
                sortTileIndices(GameCanvas.cellStart[k], pos - 1, GameCanvas.cellEntries, GameCanvas.tileY, GameCanvas.tileX);
                ++k;
            }
        }
        GameCanvas.cellStart[k] = pos;
        for (int i = 0; i < 3; ++i)
        {
            GameCanvas.layerTileCounts[i] = 0;
        }
        // tileCollected has one flag per entry, up to the 100-entry cap. It must start false for
        // collectTilesInRect.
        for (int i = 0; i < 100; ++i)
        {
            GameCanvas.tileCollected[i] = false;
        }
    }

    private static void collectTilesInRect(final int layer, int x, int y, int w, int h)
    {
        if (x < 0)
        {
            x = 0;
        }
        if (y < 0)
        {
            y = 0;
        }
        if (x + w >= GameCanvas.gridCols)
        {
            w = GameCanvas.gridCols - x - 1;
        }
        if (y + h >= GameCanvas.gridRows)
        {
            h = GameCanvas.gridRows - y - 1;
        }
        final short[] list = GameCanvas.layerTiles[layer];
        for (int i = 0; i < GameCanvas.layerTileCounts[layer]; ++i)
        {
            GameCanvas.tileCollected[list[i]] = false;
        }
        int n = 0;
        for (int dy = 0; dy <= h; ++dy)
        {
            int cell = x + (y + dy) * GameCanvas.gridCols;
            for (int dx = 0; dx <= w; ++dx)
            {
                final short start = GameCanvas.cellStart[cell];
                final short end = GameCanvas.cellStart[cell + 1];
                for (int e = start; e < end; ++e)
                {
                    final short tile = GameCanvas.cellEntries[e];
                    // An entry spanning several cells appears in each of them; tileCollected keeps
                    // a single copy in the list.
                    if (GameCanvas.tileDrawLayer[tile] == layer && !GameCanvas.tileCollected[tile])
                    {
                        GameCanvas.tileCollected[tile] = true;
                        list[n++] = tile;
                    }
                }
                ++cell;
            }
        }
        GameCanvas.layerTileCounts[layer] = n;
        sortTileIndices(0, GameCanvas.layerTileCounts[layer] - 1, list, GameCanvas.tileY, GameCanvas.tileX);
    }

    private static void paintTile(final Graphics g, final int index)
    {
        final int x = (GameCanvas.camera.x >> 8) + GameCanvas.tileX[index] + GameCanvas.viewLeft;
        final int y = (GameCanvas.camera.y >> 8) + GameCanvas.tileY[index] + GameCanvas.viewTop;
        if (GameCanvas.tileSheet[index] >= 0)
        {
            GameCanvas.sprites[GameCanvas.tileSheet[index]].drawFrame(g, GameCanvas.tileSpriteIndex[index], x, y, 0);
            return;
        }
        GameObject sprite = GameCanvas.tileSprites[GameCanvas.tileSpriteIndex[index]];
        if (sprite.layer > 2)
        {
            sprite.draw(g);
        }
    }

    public static int writeShort(final byte[] buf, int pos, final short value)
    {
        buf[pos++] = (byte)(value & 0xFF);
        buf[pos++] = (byte)(value >>> 8 & 0xFF);
        return pos;
    }

    public static int writeInt(final byte[] buf, int pos, final int value)
    {
        buf[pos++] = (byte)(value & 0xFF);
        buf[pos++] = (byte)(value >>> 8 & 0xFF);
        buf[pos++] = (byte)(value >>> 16 & 0xFF);
        buf[pos++] = (byte)(value >>> 24 & 0xFF);
        return pos;
    }
    
    private static int writeByteArray(final byte[] buf, final int pos, final byte[] data)
    {
        if (data == null)
        {
            return writeShort(buf, pos, (short)0);
        }
        final int length = data.length;
        final int afterLength = writeShort(buf, pos, (short)length);
        System.arraycopy(data, 0, buf, afterLength, length);
        return afterLength + length;
    }

    public static short readShort(final byte[] buf, int pos)
    {
        return (short)((buf[pos++] & 0xFF) | (buf[pos] & 0xFF) << 8);
    }

    // Little-endian 32-bit read
    public static int readInt(byte[] buf, int offset) {
        return (buf[offset++] & 0xFF) | ((buf[offset++] & 0xFF) << 8) | ((buf[offset++] & 0xFF) << 16) | (((buf[offset] & 0xFF)) << 24);
    }

    // Reads a block prefixed with its 16-bit length; an empty block gives null
    private static byte[] readBytes(byte[] buf, int offset) {
        short length = readShort(buf, offset);
        if (length == 0) {
            return null;
        }
        byte[] data = new byte[length];
        System.arraycopy(buf, offset + 2, data, 0, length);
        return data;
    }

    private static void syncSettings(boolean save) {
        syncRecordStore(save);
    }

    private static void syncRecordStore(boolean save) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(appName, true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            if (save) {
                // The 256 covers the 128 progress shorts and the 1 covers the slot byte.
                // saveHeaderSize must supply the other 30 bytes of fixed fields plus one byte per
                // upgradeTable entry, or a write runs past the array, the exception is swallowed
                // and the stored record stays as it was.
                int size = saveHeaderSize + 256 + 1;
                if (savedLevel != -1) {
                    size += 2;
                    if (savedSprites != null) {
                        size += savedSprites.length;
                    }
                }
                byte[] data = new byte[size];
                int pos = 0;
                data[pos++] = 2;
                data[pos++] = (byte) (vibrationEnabled ? 1 : 0);
                data[pos++] = (byte) unlockedLevels;
                data[pos++] = (byte) difficulty;
                data[pos++] = (byte) GameObject.savedProgress;
                data[pos++] = (byte) GameObject.savedCheckpoint;
                data[pos++] = (byte) (extraVisited ? 1 : 0);
                for (int i = 0; i < 128; i++) {
                    pos = writeShort(data, pos, seenPages[i]);
                }
                data[pos++] = savedLevel;
                if (savedLevel != -1) {
                    pos = writeByteArray(data, pos, savedSprites);
                }
                data[pos++] = (byte) (endingPending ? 1 : 0);
                pos = writeInt(data, pos, savedMoney);
                pos = writeInt(data, pos, savedPlayTime);
                pos = writeShort(data, pos, savedPickupCount);
                pos = writeShort(data, pos, savedCountB);
                pos = writeShort(data, pos, savedCountC);
                pos = writeShort(data, pos, savedCountD);
                pos = writeShort(data, pos, savedCountE);
                pos = writeShort(data, pos, attempts);
                pos = writeShort(data, pos, savedBonus);
                for (int i = 0; i < upgradeTable.length; i++) {
                    data[pos++] = upgradeLevels[i];
                }
                if (re.hasNextElement()) {
                    rs.setRecord(re.nextRecordId(), data, 0, data.length);
                } else {
                    rs.addRecord(data, 0, data.length);
                }
            } else {
                loadFinished = true;
                if (re.hasNextElement()) {
                    loadFinished = false;
                    byte[] data = rs.getRecord(re.nextRecordId());
                    int pos = 0;
                    pos++;
                    if (data[0] == 2) {
                        pos++;
                        vibrationEnabled = data[1] == 1;
                        pos++;
                        unlockedLevels = data[2];
                        pos++;
                        difficulty = data[3];
                        pos++;
                        GameObject.savedProgress = data[4];
                        pos++;
                        GameObject.savedCheckpoint = data[5];
                        pos++;
                        extraVisited = data[6] == 1;
                        for (int i = 0; i < 128; i++) {
                            seenPages[i] = readShort(data, pos);
                            pos += 2;
                        }
                        savedLevel = data[pos++];
                        if (savedLevel != -1) {
                            savedSprites = readBytes(data, pos);
                            pos += 2 + (savedSprites != null ? savedSprites.length : 0);
                        }
                        endingPending = data[pos++] == 1;
                        // Loaded totals go into the live fields while saving writes the snapshot
                        // ones. The exception is attempts, which is written and read under the same
                        // name.
                        money = readInt(data, pos);
                        pos += 4;
                        playTime = readInt(data, pos);
                        pos += 4;
                        pickupCount = readShort(data, pos);
                        pos += 2;
                        countB = readShort(data, pos);
                        pos += 2;
                        countC = readShort(data, pos);
                        pos += 2;
                        countD = readShort(data, pos);
                        pos += 2;
                        countE = readShort(data, pos);
                        pos += 2;
                        attempts = readShort(data, pos);
                        pos += 2;
                        bonus = readShort(data, pos);
                        pos += 2;
                        snapshotStats();
                        lastFrameTime = System.currentTimeMillis();
                        playStartTime = lastFrameTime - playTime;
                        for (int i = 0; i < upgradeTable.length; i++) {
                            upgradeLevels[i] = data[pos++];
                        }
                    }
                    loadFinished = true;
                }
            }
            re.destroy();
        } catch (Exception exception) {
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * money and endingPending are left as they are.
     */
    private static void resetStats() {
        playTime = 0;
        pickupCount = 0;
        countB = 0;
        countC = 0;
        countD = 0;
        countE = 0;
        attempts = 0;
        bonus = 0;
    }

    // First pass measures the size, second pass writes the data
    private static byte[] serializeSprites() {
        int dataSize = 0;
        byte[] data = new byte[256];
        for (int i = 0; i < activeSpriteCount; i++) {
            dataSize += activeSprites[i].serialize(data, 0);
        }
        for (int i = 0; i < staticCount; i++) {
            dataSize += staticSprites[i].serialize(data, 0);
        }
        byte[] buffer = new byte[dataSize];
        int pos = 0;
        for (int i = 0; i < activeSpriteCount; i++) {
            pos += activeSprites[i].serialize(buffer, pos);
        }
        for (int i = 0; i < staticCount; i++) {
            pos += staticSprites[i].serialize(buffer, pos);
        }
        return buffer;
    }

    private static void restoreSprites(byte[] dataObjectList) {
        // Null leaves every sprite type untouched. An empty array instead resets all active
        // sprites except the player and pinned one to type 0.
        if (dataObjectList == null) {
            return;
        }
        int pos = 0;
        // Negate the type of every sprite; those found in the data are negated back
        for (int activeIndex = 0; activeIndex < activeSpriteCount; activeIndex++) {
            // The player and pinned sprite keep their type whether or not they appear in the
            // data.
            if (!(activeSprites[activeIndex] == GameObject.playerSprite || activeSprites[activeIndex] == GameObject.pinnedSprite)) {
                activeSprites[activeIndex].type = (byte) (-activeSprites[activeIndex].type);
            }
        }
        while (pos < dataObjectList.length) {
            short objectId = readShort(dataObjectList, pos);
            pos += 2;
            byte objectType = dataObjectList[pos++];
            boolean found = false;
            int activeIndex = 0;
            while (activeIndex < activeSpriteCount) {
                GameObject o = activeSprites[activeIndex];
                if (o.id == objectId) {
                    o.type = (byte) (-o.type);
                    pos += o.deserialize(dataObjectList, pos);
                    found = true;
                    break;
                }
                activeIndex++;
            }
            if (!found) {
                int staticIndex = 0;
                while (staticIndex < staticCount) {
                    GameObject o = staticSprites[staticIndex];
                    if (o.id == objectId) {
                        pos += o.deserialize(dataObjectList, pos);
                        found = true;
                        break;
                    }
                    staticIndex++;
                }
            }
            if (!found) {
                GameObject o = new GameObject(objectType, new int[22], (levelTypes[levelIndex] == 2) ? 4 : 0, 0, 0, -1);
                pos += o.deserialize(dataObjectList, pos);
            }
        }
        // Any active sprite still negative was absent from the data and is reset to type 0.
        for (int activeIndex = 0; activeIndex < activeSpriteCount; activeIndex++) {
            if (activeSprites[activeIndex].type < 0 && activeSprites[activeIndex] != GameObject.playerSprite && activeSprites[activeIndex] != GameObject.pinnedSprite) {
                activeSprites[activeIndex].type = 0;
            }
        }
    }

    private static void initWeather() {
        snowX = new int[10];
        snowY = new int[10];
        snowSpeed = new int[10];
        streakX = new int[50];
        streakY = new int[50];
        weatherTarget = 64;
        for (int i = 0; i < 10; i++) {
            snowX[i] = -clipW;
            snowY[i] = -clipHeight;
            snowSpeed[i] = randomInt(2);
        }
        for (int i = 0; i < 50; i++) {
            streakX[i] = viewLeft + randomInt(clipW << 1);
            streakY[i] = viewTop + randomInt(clipHeight);
        }
        weatherTimer = 0;
        thunderCountdown = 6;
    }

    private static void stopWeather(boolean immediately) {
        weatherTarget = 0;
        if (immediately) {
            weatherIntensity = 0;
            snowX = null;
            snowY = null;
            snowSpeed = null;
            streakX = null;
            streakY = null;
        }
    }

    private static void updateWeather() {
        if (weatherIntensity != 0 && weatherTarget != 0) {
            if (GameObject.stormMode) {
                weatherTarget = 128;
                weatherThreshold = 96;
                thunderIntervalSeconds = 6;
            } else {
                weatherTarget = 64;
                weatherThreshold = 48;
                thunderIntervalSeconds = 10;
            }
        }
        weatherTimer += frameDeltaMs;
        if (weatherIntensity < weatherTarget) {
            weatherIntensity += 4;
            if (weatherIntensity > weatherTarget) {
                weatherIntensity = weatherTarget;
            }
        }
        if (weatherIntensity > weatherTarget) {
            weatherIntensity -= 4;
            if (weatherIntensity < weatherTarget) {
                weatherIntensity = weatherTarget;
            }
            if (weatherIntensity == 0) {
                stopWeather(true);
            }
        }
        if (weatherIntensity == 0) {
            return;
        }
        if (weatherTimer / 1000 > thunderIntervalSeconds) {
            thunderCountdown--;
            if (thunderCountdown == 5) {
                playSound(4);
            }
            if (thunderCountdown == 0) {
                weatherTimer = 0;
                thunderCountdown = 8;
            }
        }
        drawWeather();
    }

    private static void drawWeather() {
        int streakW;
        int streakH;
        if (GameObject.stormMode) {
            streakW = 9;
            streakH = 7;
        } else {
            streakW = 7;
            streakH = 5;
        }
        if (weatherIntensity < weatherThreshold) {
            return;
        }
        frontBuffer.setClip(viewLeft, viewTop, clipW, clipHeight);
        frontBuffer.setColor(9408399);
        for (int i = 0; i < 25; i++) {
            frontBuffer.drawLine(streakX[i], streakY[i], streakX[i] - 1, streakY[i] + 3);
        }
        frontBuffer.setColor(7500402);
        for (int i = 0; i < 25; i++) {
            frontBuffer.drawLine(streakX[i] - 1, streakY[i] + 3, streakX[i] - streakW, streakY[i] + streakH);
        }
        frontBuffer.setColor(11119017);
        for (int i = 25; i < 50; i++) {
            frontBuffer.drawLine(streakX[i], streakY[i], streakX[i] - streakW, streakY[i] + streakH);
        }
        frontBuffer.setColor(9868950);
        for (int i = 25; i < 50; i++) {
            frontBuffer.drawLine(streakX[i] - streakW, streakY[i] + streakH, streakX[i] - (streakW << 1), streakY[i] + (streakH << 1));
        }
        for (int i = 0; i < 50; i++) {
            streakX[i] = streakX[i] - 5;
            streakY[i] = streakY[i] + 18;
            if (streakX[i] < 0 || streakY[i] > viewTop + clipHeight) {
                streakX[i] = viewLeft + randomInt(clipW << 1);
                streakY[i] = viewTop + randomInt(16) - 16;
            }
        }
        frontBuffer.setClip(0, 0, 208, 208);
    }

    public static final int randomInt(int bound) {
        if (bound == 0) {
            bound = 1;
        }
        return Math.abs(random.nextInt()) % bound;
    }

    // Integer square root, bit by bit; never returns 0
    public static long isqrt(long value) {
        long result = 0L;
        long bit = 32768L;
        long i = 15L;
        do {
            long trial = ((result << 1) + bit) << i;
            i--;
            if (value >= trial) {
                result += bit;
                value -= trial;
            }
        } while ((bit >>= 1) != 0);
        if (result != 0L) {
            return result;
        }
        return 1L;
    }

    private static void clearFrameRefs() {
        spriteFrameRefs = new int[100];
        for (int i = 0; i < spriteFrameRefs.length; i++) {
            spriteFrameRefs[i] = -1;
        }
    }

    // Stores the pair packed as (spriteIndex << 16 | frame) unless it is already present
    private static void addFrameRef(int spriteIndex, int frame) {
        for (int slot = 0; slot < spriteFrameRefs.length; slot++) {
            if (spriteFrameRefs[slot] == (spriteIndex << 16) + (frame & 65535)) {
                return;
            }
            if (spriteFrameRefs[slot] == -1) {
                spriteFrameRefs[slot] = (spriteIndex << 16) + (frame & 65535);
                return;
            }
        }
    }

    private static void loadSounds() {
        if (soundDisabled) {
            return;
        }
        soundPriorities = new byte[32];
        loadResource("/snd", true);
        soundData = new byte[32][];
        soundTypes = new int[32];
        for (int i = 0; i < 32; i++) {
            for (int j = 0; j < soundPriorityPairs.length; j += 2) {
                if (soundPriorityPairs[j] == i) {
                    soundPriorities[i] = soundPriorityPairs[j + 1];
                }
            }
            try {
                byte[] data = readResource(i);
                int type = detectSoundType(data);
                soundData[i] = data;
                soundTypes[i] = type;
            } catch (Exception e) {
            }
            System.gc();
        }
        clearResources();
    }

    // Index of the signature matching the first byte, or -1
    private static int detectSoundType(byte[] data) {
        if (data == null || data.length < 4) {
            return -1;
        }
        int type = -1;
        byte firstByte = data[0];
        for (int i = 0; i < soundHeaderBytes.length; i++) {
            if (firstByte == soundHeaderBytes[i]) {
                type = i;
            }
        }
        return type;
    }

    private static Player createPlayer(byte[] data, int soundType) {
        if (soundType == -1) {
            return null;
        }
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(data), soundMimeTypes[soundType]);
            if (player == null) {
                return null;
            }
            player.realize();
            player.prefetch();
            return player;
        } catch (Exception ex) {
            return null;
        }
    }

    private static boolean isPlaying() {
        if (currentPlayer != null) {
            try {
                return currentPlayer.getState() == Player.STARTED;
            } catch (Exception ex) {
                return false;
            }
        }
        return false;
    }

    private static void preparePlayer(int index) {
        currentPlayer = createPlayer(soundData[index], soundTypes[index]);
    }

    public static void playSound(int index) {
        playSoundLoop(index, 1);
    }

    // -2 requests a vibration; otherwise a lower-priority sound does not interrupt the current one
    public static void playSoundLoop(int index, int loopCount) {
        if (index == -2) {
            if (isPlaying()) {
                return;
            }
            if (vibrationEnabled && System.currentTimeMillis() - lastVibrateTime > 1000) {
                Display.getDisplay(GloftCHUK.getInstance()).vibrate(500);
                lastVibrateTime = System.currentTimeMillis();
            }
            return;
        }
        if (!soundEnabled || index < 0 || index >= 32) {
            return;
        }
        if (!isPlaying() || index != currentSoundId) {
            if (currentSoundId != -1) {
                if (isPlaying() && soundPriorities[currentSoundId] <= soundPriorities[index]) {
                    return;
                }
            }
            if (soundData[index] != null && soundTypes[index] != -1) {
                haltSound();
                preparePlayer(index);
                try {
                    // If the player could not be created this throws, and currentSoundId is reset
                    // to -1.
                    currentPlayer.setLoopCount(loopCount);
                    currentPlayer.start();
                    currentSoundId = index;
                } catch (Exception exception) {
                    currentSoundId = -1;
                }
            }
        }
    }

    public static void stopSound() {
        haltSound();
    }

    public static void stopSoundIfCurrent(int index) {
        if (index != currentSoundId) {
            return;
        }
        haltSound();
    }

    private static void haltSound() {
        releasePlayer();
    }

    private static void releasePlayer() {
        if (currentPlayer == null) {
            return;
        }
        try {
            currentPlayer.stop();
            currentPlayer.close();
        } catch (Exception e) {
        }
        currentSoundId = -1;
        currentPlayer = null;
        System.gc();
    }

    public static void resetInput(int blockFrames) {
        inputLockTicks = blockFrames;
        heldKeys = 0;
        pressedKeys = 0;
        prevHeldKeys = 0;
        pendingPressed = 0;
        pendingReleased = 0;
        keyWriteIndex = 0;
        keyCount = 0;
        doubleTapTimer = -1;
        doubleTapped = false;
    }

    public final void keyPressed(int keyCode) {
        if (inputLockTicks > 0) {
            return;
        }
        int keyBit = mapKey(keyCode);
        pendingPressed |= keyBit;
        keyBuffer[keyWriteIndex] = keyBit;
        keyWriteIndex = keyWriteIndex + 1 & 0x1f;
        if (keyCount < 32) {
            keyCount++;
        }
    }

    public final void keyRepeated(int keyCode) {
        if (inputLockTicks > 0) {
            return;
        }
        pendingPressed |= mapKey(keyCode);
    }

    public final void keyReleased(int keyCode) {
        // Not gated by inputLockTicks, so a release during a block still clears the held key.
        pendingReleased |= mapKey(keyCode);
        keyHoldTicks = 0;
    }

    // Maps a key code to its bit in the key mask
    private static int mapKey(int keyCode) {
        // Negative device codes fold onto positive ones, so -1 maps like 1. Unknown codes give 0,
        // which keyPressed still logs in the history.
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        switch (keyCode) {
            case 1:
                return 1024;
            case 2:
                return 2048;
            case 3:
                return 4096;
            case 4:
                return 8192;
            case 5:
                return 16384;
            case 6:
                return 65536;
            case 7:
                return 32768;
            case 10:
                return 1048576;
            case 11:
                return 2097152;
            case Canvas.KEY_POUND:
                return 524288;
            case Canvas.KEY_STAR:
                return 262144;
            case Canvas.KEY_NUM0:
                return 1;
            case Canvas.KEY_NUM1:
                return 2;
            case Canvas.KEY_NUM2:
                return 4;
            case Canvas.KEY_NUM3:
                return 8;
            case Canvas.KEY_NUM4:
                return 16;
            case Canvas.KEY_NUM5:
                return 32;
            case Canvas.KEY_NUM6:
                return 64;
            case Canvas.KEY_NUM7:
                return 128;
            case Canvas.KEY_NUM8:
                return 256;
            case Canvas.KEY_NUM9:
                return 512;
            case 255:
                return 131072;
            default:
                return 0;
        }
    }

    private static void updateInput() {
        if (inputLockTicks > 0) {
            inputLockTicks--;
        }
        heldKeys &= ~pendingReleased;
        heldKeys |= pendingPressed;
        pendingReleased &= pendingPressed;
        pendingPressed = 0;
        pressedKeys = heldKeys & ~prevHeldKeys;
        prevHeldKeys = heldKeys;
        if (heldKeys != 0) {
            keyHoldTicks++;
        }
        // Same key pressed again within 6 frames counts as a double tap
        if (doubleTapTimer >= 0) {
            doubleTapTimer--;
            if (pressedKeys == doubleTapKey) {
                doubleTapped = true;
                return;
            }
        } else {
            doubleTapped = false;
            if (pressedKeys != 0) {
                doubleTapTimer = 6;
                doubleTapKey = pressedKeys;
            }
        }
    }

    private static byte[] concat(byte[] dataA, byte[] dataB) {
        int lengthA = 0;
        int lengthB = 0;
        if (dataA != null) {
            lengthA = dataA.length;
        }
        if (dataB != null) {
            lengthB = dataB.length;
        }
        byte[] result = new byte[lengthA + lengthB];
        if (dataA != null) {
            System.arraycopy(dataA, 0, result, 0, lengthA);
        }
        if (dataB != null) {
            System.arraycopy(dataB, 0, result, lengthA, lengthB);
        }
        return result;
    }

    private static byte[] concatString(byte[] data, String str) {
        return concat(data, str.getBytes());
    }

    // Text entry by index; a single space when unavailable
    public static byte[] getText(int id) {
        if (textData[0] == null || id < 0 || id >= textOffsets[0].length - 1) {
            byte[] blank = new byte[1];
            blank[0] = 32;
            return blank;
        }
        short start = textOffsets[0][id];
        int len = textOffsets[0][id + 1] - textOffsets[0][id];
        if (len == 0) {
            return null;
        }
        byte[] text = new byte[len];
        System.arraycopy(textData[0], start, text, 0, len);
        return text;
    }


  private static String bytesToString(byte[] data, int offset, int length) {
    StringBuffer buffer = new StringBuffer(length);
    length += offset;

    while (offset < length) {
      buffer.append((char) (data[offset++] & 255));
    }

    return buffer.toString();
  }

  // Draws text entry textId of the shared text data, limited to that entry's byte range.
  private static void drawTextEntry(Sprite sprite, Graphics graphics, int textId, int x, int y, int anchor) {
    if (textData[0] == null) {
      return;
    } else if (textId < 0 || textId >= textOffsets[0].length - 1) {
      return;
    } else {
      short start = textOffsets[0][textId];
      int length = textOffsets[0][textId + 1] - textOffsets[0][textId];

      if (length == 0) {
        return;
      } else {
        // The paint is limited to this byte range only while textStart and textEnd are set; they
        // go back to -1 so later paints are not limited.
        Sprite.textStart = start;
        Sprite.textEnd = start + length;
        sprite.drawText(graphics, textData[0], x, y, anchor);
        Sprite.textStart = -1;
        Sprite.textEnd = -1;
      }
    }
  }


  private static boolean loadResource(String path, boolean preload) {
    clearResources();
    currentResource = path;

    try {
      System.gc();
      InputStream in = "a".getClass().getResourceAsStream(path);
      System.gc();
      resourceCount = (in.read() & 255) + ((in.read() & 255) << 8);
      resourceOffsets = new int[resourceCount];

      int index;
      for (index = 0; index < resourceCount; ++index) {
        resourceOffsets[index] = (in.read() & 255)
            + ((in.read() & 255) << 8)
            + ((in.read() & 255) << 16)
            + ((in.read() & 255) << 24);
      }

      if (preload) {
        resourceCache = new byte[resourceCount][];

        for (index = 0; index < resourceCount - 1; ++index) {
          int size = resourceOffsets[index + 1] - resourceOffsets[index];

          if (size > 0) {
            resourceCache[index] = new byte[size];
            in.read(resourceCache[index]);
          }
        }
      }

      in.close();
      System.gc();
      return true;
    } catch (Exception e) {

    }
    return false;
  }

  private static void clearResources() {
    currentResource = null;
    resourceOffsets = null;
    resourceCache = null;
    resourceCount = 0;
    System.gc();
  }

  // Returns an entry from the preloaded cache, or reads it from the resource file.
  private static byte[] readResource(int index) {
    if (index >= 0 && index < resourceCount - 1) {
      byte[] data = null;
      int size = resourceOffsets[index + 1] - resourceOffsets[index];

      if (size == 0) {
        return null;
      } else if (resourceCache != null) {
        return resourceCache[index];
      } else {
        try {
          InputStream in = "a".getClass().getResourceAsStream(currentResource);
          in.skip(2 + resourceCount * 4 + resourceOffsets[index]);
          data = new byte[size];
          in.read(data);
          in.close();
        } catch (Exception e) {

        }

        System.gc();
        return data;

      }
    } else {
      return null;
    }
  }

  /**
   * The clip keeps the repaint to the current text row. States 6 and 7 follow rows that advance
   * resultsRowY by 26, so they get a 25-pixel band starting 11 above resultsRowY instead of 17
   * starting 7 above.
   */
  private static void drawBackground(Graphics graphics) {
    if (resultsStep == 6 || resultsStep == 7) {
      graphics.setClip(0, resultsRowY - 8 - 3, 208, 25);
    } else {
      graphics.setClip(0, resultsRowY - 4 - 3, 208, 17);
    }
    int bgColor = 16711680;
    graphics.setColor(bgColor);
    if (sprites[42] != null) {
      sprites[42].setPalette(0);
      sprites[42].drawFrame(graphics, 0, 104, 104, 0);
    } else {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 208, 208);
      graphics.setColor(bgColor);
    }
    drawBanner(bufferGraphics, resultsOffsetY + 35, 200, -847151431, -843467302, 16777215);
  }

  // Results screen: each resultsStep adds one line of the score tally.
  private static void drawResults(Graphics graphics) {
    // Once the tally is done (resultsStep 20 or more), key bit 256 or 2048 shows page 2
    // (resultsPage 1), starting again at step 0 with the rows lower by resultsOffsetY.
    if (resultsStep >= 20 && ((pressedKeys & 256) != 0 || (pressedKeys & 2048) != 0) && resultsPage != 1) {
      resultsPage = 1;
      resultsStep = 0;
      resultsRowY = 58 + resultsOffsetY;
    }
    if (resultsStep < 20) {
      Sprite.setGraphics(bufferGraphics);
      bufferGraphics.setClip(0, 0, 208, 208);
      if (resultsStep == 15 && resultsPage == 0) {
        sprites[8].drawFrame(bufferGraphics, 16, 104, 198, 0);
      }
      // Page 1 skips every step above 7 by counting through them; page 2 skips the item rows 2 to
      // 7.
      if (resultsPage == 0) {
        if (resultsStep > 7) {
          resultsStep++;
          return;
        }
      } else if (resultsStep > 1 && resultsStep <= 7) {
        resultsStep++;
        return;
      }
      // There is no case 11, so resultsStep jumps from 11 straight to 12.
      if (resultsStep == 11) {
        resultsStep++;
      }
      switch (resultsStep) {
        case -1: {
          bufferGraphics.setClip(0, 0, 208, 208);
          if (sprites[42] != null) {
            sprites[42].setPalette(0);
            sprites[42].drawFrame(bufferGraphics, 0, 104, 104, 0);
          } else {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 208, 208);
          }
          resultsRowY = 9;
          font.setPalette(0);
          boolean first = true;
          // Lists each upgradeTable entry for the current playedLevel whose upgradeLevels slot is
          // still 0, and sets it to 1 so it is listed only once; upgradeLevels must be at least as
          // long as upgradeTable.
          for (int i = 0; i < upgradeTable.length; ++i) {
            if (upgradeLevels[i] == 0 && upgradeTable[i][3] == playedLevel) {
              upgradeLevels[i] = 1;
              if (first) {
                drawBanner(bufferGraphics, resultsRowY - 9 + 1, 15, -3004672, -181746, 16777215);
                drawBanner(bufferGraphics, resultsRowY + 9, 39, -847151431, -843467302, 16777215);
                font.setPalette(1);
                font.drawText(getText(374), 208 / 2, resultsRowY, Graphics.HCENTER | Graphics.VCENTER);
                resultsRowY += 10;
                first = false;
              }
              font.setPalette(0);
              font.drawText(getText(upgradeTable[i][0]), 208 / 2, resultsRowY, Graphics.HCENTER);
              resultsRowY += 13;
              resultsOffsetY = 32;
            }
          }
          if (!instantTally) {
            break;
          }
          ++resultsStep;
        }
        case 0: {
          resultsRowY = 45 + resultsOffsetY;
          bufferGraphics.setClip(0, 0, 208, 208);
          drawBanner(bufferGraphics, resultsOffsetY + 17 + 1, 15, -3004672, -181746, 16777215);
          drawBanner(bufferGraphics, resultsOffsetY + 35, 200, -847151431, -843467302, 16777215);
          font.setPalette(1);
          font.drawText(getText(359), 208 / 2, resultsOffsetY + 26, Graphics.HCENTER | Graphics.VCENTER);

          rowSlideX = rowStartX;
          if (!instantTally) {
            break;
          }
          ++resultsStep;
        }
        case 1: {
          drawBackground(bufferGraphics);
          rowSlideX -= 20;
          font.setPalette(0);
          font.drawText(getText(360), 0, resultsRowY, Graphics.VCENTER);
          resultsRowY += 13;
          rowSlideX = rowStartX;
          if (!instantTally) {
            break;
          }
          ++resultsStep;
        }
        case 2: {
          drawBackground(bufferGraphics);
          rowSlideX -= 20;
          byte[] text = getText(361);
          // playTime is in milliseconds; for example, 185000 gives "3:05" and, being under 240
          // seconds, a bonus of 1000.
          int totalSeconds = GameCanvas.playTime / 1000;
          int minutes = totalSeconds / 60;
          int secondsPart = totalSeconds % 60;
          String timeText = " ".concat(String.valueOf(minutes)).concat(":");
          if (secondsPart < 10) {
            timeText = timeText.concat("0");
          }
          timeText = timeText.concat(String.valueOf(secondsPart));
          short timeBonus;
          if (GameCanvas.playTime / 1000 < 240) {
            timeBonus = 1000;
          } else {
            timeBonus = 500;
          }

          if (rowSlideX > 0) {
            font.drawText(concatString(text, timeText), rowSlideX, resultsRowY, Graphics.VCENTER);
            Sprite.setGraphics(graphics);
            graphics.setClip(0, 0, 208, 188);
            graphics.drawImage(bufferImage, 0, 0, 0);
            return;
          } else {
            font.drawText(concatString(text, timeText), 0, resultsRowY, Graphics.VCENTER);

            score += timeBonus;
            font.drawText(String.valueOf(timeBonus), 208, resultsRowY, Graphics.RIGHT | Graphics.VCENTER);
            resultsRowY += 13;
            rowSlideX = rowStartX;
            if (!instantTally) {
              break;
            }
            ++resultsStep;
          }
        }
        case 3: {
          drawBackground(bufferGraphics);
          rowSlideX -= 20;
          byte[] text = getText(362);
          if (rowSlideX > 0) {
            font.drawText(text, rowSlideX, resultsRowY, Graphics.VCENTER);
            Sprite.setGraphics(graphics);
            graphics.setClip(0, 0, 208, 188);
            graphics.drawImage(bufferImage, 0, 0, 0);
            return;
          } else {

            font.drawText(text, 0, resultsRowY, Graphics.VCENTER);
            resultsRowY += 13;
            rowSlideX = rowStartX;
            if (!instantTally) {
              break;
            }
            ++resultsStep;
          }
        }
        case 4: {
          drawBackground(bufferGraphics);
          rowSlideX -= 20;
          byte[] text = getText(363);
          if (rowSlideX > 5) {
            font.drawText(text, rowSlideX, resultsRowY, Graphics.VCENTER);
            Sprite.setGraphics(graphics);
            graphics.setClip(0, 0, 208, 188);
            graphics.drawImage(bufferImage, 0, 0, 0);
            return;
          } else {

            font.drawText(text, 5, resultsRowY, Graphics.VCENTER);
            short points = (short) (pickupCount * scaleA[difficulty]);
            score += points;
            font.drawText(
                String.valueOf(pickupCount).concat(" X ").concat(String.valueOf(scaleA[difficulty])),
                208, resultsRowY, Graphics.RIGHT | Graphics.VCENTER);
            resultsRowY += 13;
            rowSlideX = rowStartX;
            if (!instantTally) {
              break;
            }
            ++resultsStep;
          }
        }
        case 5: {
          drawBackground(bufferGraphics);
          rowSlideX -= 20;
          byte[] text = getText(364);
          if (rowSlideX > 5) {
            font.drawText(text, rowSlideX, resultsRowY, Graphics.VCENTER);
            Sprite.setGraphics(graphics);
            graphics.setClip(0, 0, 208, 188);
            graphics.drawImage(bufferImage, 0, 0, 0);
            return;
          } else {

            font.drawText(text, 5, resultsRowY, Graphics.VCENTER);
            short points = (short) (countB * scaleB[difficulty]);
            score += points;
            font.drawText(
                String.valueOf(countB).concat(" X ")
                    .concat(String.valueOf(scaleB[difficulty])),
                208, resultsRowY, Graphics.RIGHT | Graphics.VCENTER);
            resultsRowY += 26;
            rowSlideX = rowStartX;
            if (!instantTally) {
              break;
            }
            ++resultsStep;
          }
        }
        case 6: {
          drawBackground(bufferGraphics);
          rowSlideX -= 20;
          byte[] text = getText(365);
          if (rowSlideX > 5) {
            font.drawText(text, rowSlideX, resultsRowY, Graphics.VCENTER);
            Sprite.setGraphics(graphics);
            graphics.setClip(0, 0, 208, 188);
            graphics.drawImage(bufferImage, 0, 0, 0);
            return;
          } else {
            font.drawText(text, 5, resultsRowY, Graphics.VCENTER);
            short points = (short) (countD * scaleD[difficulty]);
            score += points;
            font.drawText(
                String.valueOf(countD).concat(" X ").concat(String.valueOf(scaleD[difficulty])),
                208, resultsRowY, Graphics.RIGHT | Graphics.VCENTER);
            resultsRowY += 26;
            rowSlideX = rowStartX;
            if (!instantTally) {
              break;
            }
            ++resultsStep;
          }
        }
        case 7: {

          drawBackground(bufferGraphics);
          rowSlideX -= 20;
          byte[] text = getText(366);
          if (rowSlideX > 5) {
            font.drawText(text, rowSlideX, resultsRowY, Graphics.VCENTER);
            Sprite.setGraphics(graphics);
            graphics.setClip(0, 0, 208, 188);
            graphics.drawImage(bufferImage, 0, 0, 0);
            return;
          } else {
            font.drawText(text, 5, resultsRowY, Graphics.VCENTER);
            short points = (short) (countC * scaleC[difficulty]);
            score += points;
            font.drawText(
                String.valueOf(countC).concat(" X ").concat(String.valueOf(scaleC[difficulty])),
                208, resultsRowY, Graphics.RIGHT | Graphics.VCENTER);
            resultsRowY += 26;
            rowSlideX = rowStartX;
            if (!instantTally) {
              break;
            }
            ++resultsStep;
          }
        }
        case 8: {

          drawBackground(bufferGraphics);
          rowSlideX -= 20;
          byte[] text = getText(367);
          if (rowSlideX > 0) {
            font.drawText(text, rowSlideX, resultsRowY, Graphics.VCENTER);
            Sprite.setGraphics(graphics);
            graphics.setClip(0, 0, 208, 188);
            graphics.drawImage(bufferImage, 0, 0, 0);
            return;
          } else {

            font.drawText(text, 0, resultsRowY, Graphics.VCENTER);
            short points = (short) (countE * scaleE[difficulty]);
            score += points;
            font.drawText(
                String.valueOf(countE).concat(" X ").concat(String.valueOf(scaleE[difficulty])),
                208, resultsRowY, Graphics.RIGHT | Graphics.VCENTER);
            resultsRowY += 13;
            rowSlideX = rowStartX;
            if (!instantTally) {
              break;
            }
            ++resultsStep;
          }
        }
        case 9: {

          drawBackground(bufferGraphics);
          rowSlideX -= 20;
          byte[] text = getText(368);
          if (rowSlideX > 0) {
            font.drawText(text, rowSlideX, resultsRowY, Graphics.VCENTER);
            Sprite.setGraphics(graphics);
            graphics.setClip(0, 0, 208, 188);
            graphics.drawImage(bufferImage, 0, 0, 0);
            return;
          } else {
            font.drawText(text, 0, resultsRowY, Graphics.VCENTER);
            // Attempts above 4 all use column 5, so each attemptBonus row needs at least 6 entries.
            int points = attemptBonus[difficulty][attempts > 4 ? 5 : attempts];
            score += points;
            font.drawText(String.valueOf(points), 208, resultsRowY, Graphics.RIGHT | Graphics.VCENTER);
            resultsRowY += 13;
            rowSlideX = rowStartX;
            if (!instantTally) {
              break;
            }

            ++resultsStep;
          }
        }
        case 10: {
          drawBackground(bufferGraphics);
          rowSlideX -= 20;
          byte[] text = getText(369);
          if (rowSlideX > 0) {
            font.drawText(text, rowSlideX, resultsRowY, Graphics.VCENTER);
            Sprite.setGraphics(graphics);
            graphics.setClip(0, 0, 208, 188);
            graphics.drawImage(bufferImage, 0, 0, 0);
            return;
          } else {
            font.drawText(text, 0, resultsRowY, Graphics.VCENTER);
            short points = healthBonus;
            score += points;
            font.drawText(String.valueOf(points), 208, resultsRowY, Graphics.RIGHT | Graphics.VCENTER);
            resultsRowY += 13;
            rowSlideX = rowStartX;
            if (!instantTally) {
              break;
            }

            ++resultsStep;
          }
        }
        case 12: {
          graphics.drawImage(bufferImage, 0, 0, 0);
          resultsRowY += 4;
          rowSlideX = rowStartX;
          if (!instantTally) {
            break;
          }
          ++resultsStep;
        }
        case 13: {
          drawBackground(bufferGraphics);
          rowSlideX -= 20;
          font.setPalette(0);
          if (rowSlideX > 0) {
            font.drawText(getText(371), rowSlideX, resultsRowY, Graphics.VCENTER);
            Sprite.setGraphics(graphics);
            graphics.setClip(0, 0, 208, 188);
            graphics.drawImage(bufferImage, 0, 0, 0);
            return;
          } else {
            font.drawText(getText(371), 0, resultsRowY, Graphics.VCENTER);
            font.drawText(String.valueOf(score), 208, resultsRowY, Graphics.RIGHT | Graphics.VCENTER);
            // money keeps the running total across results screens, while score is the total
            // for this one.
            money += score;
            resultsRowY += 12;
            rowSlideX = rowStartX;
            if (!instantTally) {
              break;
            }
            ++resultsStep;
          }
        }
        case 14: {
          bufferGraphics.setColor(12874550);
          bufferGraphics.setClip(0, 0, 208, 208);
          font.setPalette(1);
          resultsRowY += 13;
          font.drawText(getText(373), 0, resultsRowY, Graphics.VCENTER);
          font.drawText(String.valueOf(money), 208, resultsRowY, Graphics.RIGHT | Graphics.VCENTER);
          resultsRowY += 13;
          font.drawText(getText(372), 0, resultsRowY, Graphics.VCENTER);
          if (score > 1800) {
            font.drawText("A", 208, resultsRowY, Graphics.RIGHT | Graphics.VCENTER);
          } else if (score > 1000) {
            font.drawText("B", 208, resultsRowY, Graphics.RIGHT | Graphics.VCENTER);
          } else {
            font.drawText("C", 208, resultsRowY, Graphics.RIGHT | Graphics.VCENTER);
          }
          resultsRowY += 13;
          if (!instantTally) {
            break;
          }
          ++resultsStep;
        }
        case 15: {
          savedLevel = (byte) levelIndex;
          clearAllSprites();
          saveCheckpoint();
          syncSettings(true);
        }
        default:
          break;
      }
      ++resultsStep;
      Sprite.setGraphics(graphics);
      // savePending, set by resetScore, causes one extra record store after the step advances.
      if (savePending) {
        syncSettings(true);
        savePending = false;
      }
    }

    graphics.setClip(0, 0, 208, 208);
    graphics.drawImage(bufferImage, 0, 0, 0);
    // Until step 15 both soft keys show label 60; after that they show only on page 2.
    if (playedLevel == 0) {
      if (resultsStep < 15) {
        paintSoftKeys(graphics, 60, 60);
        return;
      }

      if (resultsPage != 0) {
        paintSoftKeys(graphics, 60, 59);
      }
    } else {
      if (resultsStep < 15) {
        paintSoftKeys(graphics, 60, 60);

        return;
      }

      if (resultsPage != 0) {
        paintSoftKeys(graphics, 57, 59);
      }
    }
  }

  /**
   * Input counts only after the tally reaches step 15 and page 2 is shown. The first
   * branch sets resultsPage to 0, so the second cannot also fire in the same call.
   */
  private static void updateResults() {
    if ((pressedKeys & 4227072) != 0 && playedLevel != 0 && resultsStep >= 15 && resultsPage != 0) {
      resetStats();
      if (endingPending) {
        // endingPending picks screen 100 over screen 10.
        setScreen(100);
      } else {
        setScreen(10);
      }
      resultsPage = 0;
    }
    if (((pressedKeys & 16416) != 0 || (pressedKeys & 8454144) != 0) && resultsStep >= 15 && resultsPage != 0) {
      resetStats();
      setScreen(12);
      resultsPage = 0;
    }
  }

  private static void resetScore() {
    score = 0;
    savePending = true;
  }

  /**
   * Field-for-field mirror of restoreStats; a counter added to one must be added to the other.
   * score, attempts and healthBonus are not saved.
   */
  private static void snapshotStats() {
    savedMoney = money;
    savedPlayTime = playTime;
    savedPickupCount = pickupCount;
    savedCountB = countB;
    savedCountC = countC;
    savedCountD = countD;
    savedCountE = countE;
    savedBonus = bonus;
  }

  private static void restoreStats() {
    money = savedMoney;
    playTime = savedPlayTime;
    pickupCount = savedPickupCount;
    countB = savedCountB;
    countC = savedCountC;
    countD = savedCountD;
    countE = savedCountE;
    bonus = savedBonus;
  }


	/**
	 * Runs one step of the level load, chosen by screenTicks. Each case does one part of the load
	 * and then calls collectGarbage before the next part.
	 */
	private static void updateLevelLoading() {
		switch (screenTicks) {
			case 0:
				return;
			case 1:
				Sprite.releaseAll();
				playerPalette = playerPalettes[levelIndex];
				loadStartTime = System.currentTimeMillis();
				stopSound();
				releaseSprites();
				clearLevelData();
				clearRenderTables();
				for (int i = 0; i < 40; i++) {
					spriteEnabled[i] = false;
				}
				spriteEnabled[8] = true;
				if (levelTypes[levelIndex] == 1) {
					spriteEnabled[0] = true; spriteEnabled[1] = true;
					spriteEnabled[6] = true;
				}
				if (levelTypes[levelIndex] == 2) {
					spriteEnabled[4] = true;
					spriteEnabled[6] = true;
				}
				if (levelTypes[levelIndex] == 0) {
					spriteEnabled[6] = true;
					spriteEnabled[0] = true; spriteEnabled[1] = true;
				}
				spriteEnabled[10] = true; spriteEnabled[11] = true;
				spriteEnabled[7] = true; spriteEnabled[9] = true;
				spriteEnabled[21] = true; spriteEnabled[22] = true;
				spriteEnabled[25] = true;
				collectGarbage();
				break;
			case 2:
				loadResource("/d13", false);
				loadHeaderData();
				clearResources();
				collectGarbage();
				break;
			case 3: {
				clearFrameRefs();
				int i = 0;
				int[] args = new int[22];
				// Each record: arg count, type, row, x, y, args, then path points of 6 bytes each
				while (i < layoutData.length) {
					int n = 0xff & layoutData[i++];
					short recordType = (short) ((0xff & layoutData[i++]) + ((0xff & layoutData[i++]) << 8));
					i += 6;
					for (int k = 0; k < n - 4; k++) {
						args[k] = (short) ((0xff & layoutData[i++]) + ((0xff & layoutData[i++]) << 8));
					}
					int pathBytes = (short) ((0xff & layoutData[i++]) + ((0xff & layoutData[i++]) << 8)) * 6;
					i += pathBytes;
					switch (recordType) {
						case 0: {
							spriteEnabled[args[1]] = true;
							break;
						}
						case 1: {
							spriteEnabled[args[1]] = true;
							break;
						}
						case 9:
						case 12:
						case 14:
						case 15:
						case 16:
						case 17:
						case 21:
						case 28:
						case 29: {
							spriteEnabled[args[0]] = true;
							break;
						}
						case 10: {
							spriteEnabled[args[0]] = true;
							addFrameRef(args[0], args[3]);
							break;
						}
						case 22: {
							spriteEnabled[35] = true;
							break;
						}
						case 23: {
							spriteEnabled[36] = true;
							break;
						}
						case 26: {
							spriteEnabled[39] = true;
							break;
						}
						case 27: {
							spriteEnabled[39] = true;
							break;
						}
						default:
							break;
					}
				}
				for (int k = 0; k < 40; k++) {
					if (!spriteEnabled[k]) {
						sprites[k] = null;
					}
				}
				collectGarbage();
				break;
			}
			case 4:
				// Sprite 46 is reloaded when the level's type differs from loadedLevelType (recorded by
				// stage 13), or when the sprite is absent.
				if (levelTypes[levelIndex] != loadedLevelType || sprites[46] == null) {
					loadResource("/d10", true);
					sprites[46] = new Sprite();
					sprites[46].load(readResource(levelTypes[levelIndex]), 0);
					clearResources();
				}
				// drawMapImage runs with bufferGraphics as the sprite target and a 208 by 208 clip. The target
				// then goes back to frontBuffer and sprite 46 is released.
				Sprite.setGraphics(bufferGraphics);
				bufferGraphics.setClip(0, 0, 208, 208);
				drawMapImage(0, -(mapHeight * 16 - 208));
				Sprite.setGraphics(frontBuffer);
				Sprite.releaseAll();
				sprites[46] = null;
				collectGarbage();
				break;
			case 5: {
				loadResource("/d3", false);
				for (int i = 0; i < 7; i++) {
					// Each stage loads one resource file covering a fixed slice of sprites: 0-6
					// here, then 7-11, 12-21, 22-26, 27-33, 34-38 and 39. readResource takes the
					// index within the slice. Sprites already present are kept, which is how 7-11
					// survive releaseSprites without reloading.
					if (spriteEnabled[i] && sprites[i] == null) {
						sprites[i] = new Sprite();
						sprites[i].load(readResource(i), 0);
						for (int j = 0; j < sprites[i].paletteCount; j++) {
							sprites[i].buildPalette(j, 0, -1, -1);
						}
						if (i != 2 && i != 3 && i != 4) {
							sprites[i].addPalette(42);
							sprites[i].addPalette(46);
						}
						sprites[i].finish();
					}
				}
				clearResources();
				collectGarbage();
				break;
			}
			case 6: {
				loadResource("/d4", false);
				for (int i = 0; i < 5; i++) {
					if (spriteEnabled[7 + i] && sprites[7 + i] == null) {
						sprites[7 + i] = new Sprite();
						sprites[7 + i].load(readResource(i), 0);
					}
				}
				clearResources();
				collectGarbage();
				break;
			}
			case 7: {
				loadResource("/d5", false);
				for (int i = 0; i < 10; i++) {
					if (spriteEnabled[12 + i] && sprites[12 + i] == null) {
						sprites[12 + i] = new Sprite();
						sprites[12 + i].load(readResource(i), 0);
					}
				}
				clearResources();
				collectGarbage();
				break;
			}
			case 8: {
				loadResource("/d6", false);
				for (int i = 0; i < 5; i++) {
					if (spriteEnabled[22 + i] && sprites[22 + i] == null) {
						sprites[22 + i] = new Sprite();
						sprites[22 + i].load(readResource(i), 0);
					}
				}
				clearResources();
				collectGarbage();
				break;
			}
			case 9: {
				loadResource("/d7", false);
				for (int i = 0; i < 7; i++) {
					if (spriteEnabled[27 + i] && sprites[27 + i] == null) {
						sprites[27 + i] = new Sprite();
						sprites[27 + i].load(readResource(i), 0);
					}
				}
				clearResources();
				collectGarbage();
				break;
			}
			case 10: {
				loadResource("/d8", false);
				for (int i = 0; i < 5; i++) {
					if (spriteEnabled[34 + i] && sprites[34 + i] == null) {
						sprites[34 + i] = new Sprite();
						sprites[34 + i].load(readResource(i), 0);
					}
				}
				clearResources();
				collectGarbage();
				break;
			}
			case 11: {
				loadResource("/d9", false);
				if (spriteEnabled[39] && sprites[39] == null) {
					sprites[39] = new Sprite();
					sprites[39].load(readResource(0), 0);
				}
				clearResources();
				collectGarbage();
				break;
			}
			case 12:
				// Each reference packs the sprite index in the high 16 bits and the frame in the low 16 bits
				for (int i = 0; i < spriteEnabled.length; i++) {
					if (spriteEnabled[i]) {
						for (int l = 0; l < spriteFrameRefs.length; l++) {
							if (spriteFrameRefs[l] != -1 && (spriteFrameRefs[l] & 0xFFFF0000) >> 16 == i) {
								sprites[i].loadFrame(spriteFrameRefs[l] & 0xFFFF);
							}
						}
					}
				}
				for (int i = 1; i < 40; i++) {
					if (sprites[i] != null && sprites[i].buildData != null && isAllowed(i) && i != 9) {
						for (int j = 0; j < sprites[i].paletteCount; j++) {
							sprites[i].buildPalette(j, 0, -1, -1);
						}
						sprites[i].finish();
					}
				}
				collectGarbage();
				break;
			case 13:
				loadedLevelType = levelTypes[levelIndex];
				collectGarbage();
				break;
			case 14:
				newGame = !restoreSaved;
				prepareLevel();
				collectGarbage();
				break;
			case 15: {
				// Wait for a key press that is not a release or repeat event
				if (pressedKeys == 0 || (pressedKeys & 0x100000) != 0 || (pressedKeys & 0x200000) != 0) {
					// Stepping screenTicks back keeps the sequence on this stage until a plain
					// key press arrives.
					screenTicks--;
					return;
				}
				GameObject.activeCount = 0;
				setScreen(4);
				startPhase(4);
				playedLevel = levelIndex;
				if (newGame) {
					enterPage(1);
				} else {
					beginLevel();
				}
				effectCenterX = 1;
				collectGarbage();
				break;
			}
			default:
				break;
		}
    }

    private static void collectGarbage() {
        System.gc();
    }

	private static void releaseSprites() {
		Sprite.releaseAll();
    	for (int i = 0; i < 40; i++) {
           if (i < 7 || i >= 12)
           sprites[i] = null;
    	}
    	sprites[46] = null;
		if (isAllowed(42))
			sprites[42] = null;
		collectGarbage();
	}
	private static void cleanupStage() {
		switch (screenTicks) {
			case 1:
				releaseSprites();
				break;
			case 2:
				break;
			case 6:
				collectGarbage();
				// popMenu has to lower stackTop, or this loop never ends.
				while (stackTop >= 0) {
					popMenu();
				}
				cameFromGame = true;
				break;
			case 4:
				loadResource("/d2", true);
				break;
			case 3:
				clearLevelData();
				clearRenderTables();
				break;
			case 5:
				loadProgress++;
				sprites[42] = new Sprite();
				sprites[42].load(readResource(0), 0);
				if (isAllowed(42)) {
					sprites[42].buildPalette(0, 0, -1, -1);
					sprites[42].finish();
				}
				clearResources();
				break;
			case 0:
				Sprite.releaseAll();
				break;
			default:
				break;
		}
	}
	private static void clearLevelData(){
		objectTypes = null;
		objectFlags = null;
		scriptData = null;
		scriptTicks = null;
		moveDx = null;
		moveDy = null;
		lastScriptPos = null;
		nextScriptPos = null;
		scriptEnds = null;
		levelData = null;
		pageSizes = null;
		layoutData = null;
		mapWidth = -1;
		scrollLimit = -1;
		mapHeight = -1;
	}

    /**
     * Builds actors and tiles from the layoutData records. With keepState false the player is
     * created and the camera reset. With keepState true, tiles are re-added only when hideObjects
     * is set, and the player is left alone. fullReload clears existing actors first.
     */
    private static void loadLevel(boolean keepState, boolean reloadTiles, int scrollAdjust, boolean fullReload) {
		int i = 0;
		objectCount = 0;
		int[] args = new int[22];
		int[] pathData = new int[60];
		if (fullReload) {
			clearAllSprites();
			// Spawned objects get the same ids on every load, so a restore finds them again.
			GameObject.nextId = 1000;
		}
		if (fullReload || keepState) highestRow = 0;
		// Rows continue after those of earlier loads. highestRow holds the highest row seen so far and
		// goes back to 0 only on a full reload or when keepState is set.
		rowBase = highestRow;
		GameObject.zoneCount = 0;
		stopWeather(true);
		// Each record: arg count, type, row, x, y, args, then path points of 3 values each
		while (i < layoutData.length) {
			int n = 0xff & layoutData[i++];
			short recordType = (short) ((0xff & layoutData[i++]) + ((0xff & layoutData[i++]) << 8));
			short recordRow = (short) ((0xff & layoutData[i++]) + ((0xff & layoutData[i++]) << 8));
			short rowIndex = (short) (recordRow + rowBase);
			short recordX = (short) ((0xff & layoutData[i++]) + ((0xff & layoutData[i++]) << 8));
			short recordY = (short) ((0xff & layoutData[i++]) + ((0xff & layoutData[i++]) << 8));
			if (highestRow < rowIndex) highestRow = rowIndex;
			recordX = (short) (recordX + scrollAdjust * 16);
			int k;
			for (k = 0; k < n - 4; k++) {
				args[k] = (short) ((0xff & layoutData[i++]) + ((0xff & layoutData[i++]) << 8));
			}
			for (; k < 22; k++) {
				args[k] = 0;
			}
			short pathPointCount = (short) ((0xff & layoutData[i++]) + ((0xff & layoutData[i++]) << 8));
			// pathData holds 60 values, so a record may carry at most 20 path points of three
			// values.
			for (int p = 0; p < pathPointCount * 3; p++) {
				pathData[p] = (short) ((0xff & layoutData[i++]) + ((0xff & layoutData[i++]) << 8));
			}
			switch (recordType) {
				case 0: {
					if (!keepState) {
						if (args[2] >= 0)
							addTileEntry(args[0], args[1], args[2], recordX, recordY);
					} else {
						if (reloadTiles) {
							if (args[2] >= 0)
								addTileEntry(args[0], args[1], args[2], recordX, recordY);
							if (recordX >= scrollLimit * 16 && args[2] >= 0)
								addTileEntry(args[0], args[1], args[2], recordX - scrollLimit * 16, recordY);
						}
					}
					break;
				}
				case 1: {
					if (!keepState) {
						addTileSprite(recordX, recordY, rowIndex, args);
					} else {
						if (reloadTiles) {
							addTileSprite(recordX, recordY, rowIndex, args);
							if (recordX >= scrollLimit * 16) {
								addTileSprite(recordX - scrollLimit * 16, recordY, rowIndex, args);
							}
						}
					}
					break;
				}
				case 2: {
					if (!keepState) {
						switch (levelTypes[levelIndex]) {
							case 1:
								activeActor = new GameObject((byte) 2, new int[]{0}, 6, 0, 0, rowIndex);
								GameObject.companion = null;
								break;
							case 2:
								activeActor = new GameObject((byte) 2, new int[]{0}, 6, 0, 0, rowIndex);
								GameObject.companion = new GameObject((byte) 14, new int[]{2, 0, -1, 50}, 25, recordX, recordY, ++GameObject.nextId);
								addSprite(GameObject.companion);
								addToPool(GameObject.companion, switchList);
								GameObject.companion.flags |= 0x40000;
								break;
							case 0:
								activeActor = new GameObject((byte) 2, new int[]{0}, 6, 0, 0, rowIndex);
								GameObject.companion = null;
								break;
						}
						GameObject.mainPlayer = activeActor;
						GameObject.health = GameObject.maxHealth;
						GameObject.currentCompanion = GameObject.companion;
						activeActor.setLayer(0);
						addSprite(activeActor);
						GameObject.playerAnchor = activeActor.getAnchor(0, 0);
						GameObject.score = 0;
						GameObject.combo = 0;
						activeActor.attached = null;
						activeActor.heldObject = null;
						GameObject.grabbed = null;
						GameObject.riding = null;
						GameObject.target = null;
						GameObject.marker = new GameObject((byte) 17, new int[]{10, 37, 7, 0}, 10, 0, 0, ++GameObject.nextId);
						GameObject.marker.flags |= 0x40000;
						insertSprite(GameObject.marker, (byte) 7);
						activeActor.x = recordX << 8;
						activeActor.y = recordY << 8;
						activeActor.setDirection(args[0]);
						if (GameObject.playerMode == 3) {
							activeActor.mode = 1;
						} else {
							activeActor.mode = 0;
						}
						centerCameraOn(activeActor);
					}
					break;
				}
				case 3: {
					GameObject building = new GameObject((byte) 3, args, args[2], recordX, recordY, rowIndex);
					addToPool(building, buildings);
					building.setState(5);
					addSprite(building);
					objectCount++;
					break;
				}
				case 4: {
					GameObject coin = new GameObject((byte) 4, args, 11, recordX, recordY, rowIndex);
					addSprite(coin);
					addToPool(coin, coinList);
					break;
				}
				case 5: {
					// zoneCount was reset to 0 above, so this table holds only the entries of
					// this load.
					GameObject.zoneIds[GameObject.zoneCount] = rowIndex;
					GameObject.boundsLeft[GameObject.zoneCount] = recordX << 8;
					GameObject.boundsTop[GameObject.zoneCount] = recordY << 8;
					// With recordX 32 and args[0] 16 this gives 48 << 8 = 12288, in the same 8-bit fixed point
					// as boundsLeft.
					GameObject.boundsRight[GameObject.zoneCount] = (recordX + args[0]) << 8;
					GameObject.boundsBottom[GameObject.zoneCount] = (recordY + args[1]) << 8;
					GameObject.zoneCount++;
					break;
				}
				case 6: {
					GameObject sprite = new GameObject((byte) 5, args, 10, recordX, recordY, rowIndex);
					insertSprite(sprite, (byte) 7);
					break;
				}
				case 7: {
					GameObject door = new GameObject((byte) 6, args, args[2], recordX, recordY, rowIndex);
					addToPool(door, doorList);
					addSprite(door);
					objectCount += door.params[18];
					break;
				}
				case 10: {
					GameObject enemy = new GameObject((byte) 10, args, args[0], recordX, recordY, rowIndex);
					addSprite(enemy);
					addToPool(enemy, enemyList);
					break;
				}
				case 11: {
					if (!keepState) {
						addHudSprite(new GameObject((byte) 11, args, -1, recordX, recordY, rowIndex));
					}
					break;
				}
				case 12: {
					GameObject item = new GameObject((byte) 12, args, args[0], recordX, recordY, rowIndex);
					addSprite(item);
					addToPool(item, itemSprites);
					break;
				}
				case 13: {
					GameObject switchSprite = new GameObject((byte) 14, args, 25, recordX, recordY, rowIndex);
					addSprite(switchSprite);
					addToPool(switchSprite, switchList);
					break;
				}
				case 15: {
					GameObject sprite = new GameObject((byte) 16, args, args[0], recordX, recordY, rowIndex);
					insertSprite(sprite, (byte) sprite.params[9]);
					addToPool(sprite, itemList);
					break;
				}
				case 16: {
					GameObject sprite = new GameObject((byte) 17, args, args[0], recordX, recordY, rowIndex);
					insertSprite(sprite, (byte) args[2]);
					break;
				}
				case 17: {
					GameObject sprite = new GameObject((byte) 18, args, args[0], recordX, recordY, rowIndex);
					addSprite(sprite);
					break;
				}
				case 18: {
					GameObject particle = new GameObject((byte) 19, args, 25, recordX, recordY, rowIndex);
					addSprite(particle);
					addToPool(particle, particleSprites);
					break;
				}
				case 19: {
					GameObject sprite = new GameObject((byte) 20, args, 25, recordX, recordY, rowIndex);
					addSprite(sprite);
					break;
				}
				case 21: {
					GameObject gate = new GameObject((byte) 22, args, args[0], recordX, recordY, rowIndex);
					addSprite(gate);
					addToPool(gate, gateList);
					break;
				}
				case 22: {
					GameObject effect = new GameObject((byte) 23, args, 35, recordX, recordY, rowIndex);
					addSprite(effect);
					addToPool(effect, effectEntities);
					break;
				}
				case 23: {
					GameObject boss = new GameObject((byte) 24, args, 36, recordX, recordY, rowIndex);
					addSprite(boss);
					bossA = boss;
					break;
				}
				case 26: {
					GameObject boss = new GameObject((byte) 27, args, 39, recordX, recordY, rowIndex);
					addSprite(boss);
					bossActor = boss;
					break;
				}
				case 27: {
					GameObject sprite = new GameObject((byte) 28, args, 39, recordX, recordY, rowIndex);
					addSprite(sprite);
					break;
				}
				case 28: {
					GameObject sprite = new GameObject((byte) 30, args, args[0], recordX, recordY, rowIndex);
					addSprite(sprite);
					keyActor = sprite;
					break;
				}
				case 29: {
					GameObject sprite = new GameObject((byte) 31, args, args[0], recordX, recordY, rowIndex);
					addSprite(sprite);
					break;
				}
				case 100:
					addStaticSprite(new GameObject((byte) 100, args, -1, recordX, recordY, rowIndex));
					break;
				case 101:
					addStaticSprite(new GameObject((byte) 101, args, -1, recordX, recordY, rowIndex));
					break;
				case 102:
					addStaticSprite(new GameObject((byte) 102, args, -1, recordX, recordY, rowIndex));
					break;
				case 103:
					addStaticSprite(new GameObject((byte) 103, args, -1, recordX, recordY, rowIndex));
					break;
				case 104:
					addStaticSprite(new GameObject((byte) 104, args, -1, recordX, recordY, rowIndex));
					break;
				case 105:
					addStaticSprite(new GameObject((byte) 105, args, -1, recordX, recordY, rowIndex));
					break;
				case 106:
					addStaticSprite(new GameObject((byte) 106, args, -1, recordX, recordY, rowIndex));
					break;
				case 107:
					addStaticSprite(new GameObject((byte) 107, args, -1, recordX, recordY, rowIndex));
					break;
				case 108:
					addStaticSprite(new GameObject((byte) 108, args, -1, recordX, recordY, rowIndex));
					break;
				case 109:
					addStaticSprite(new GameObject((byte) 109, args, -1, recordX, recordY, rowIndex));
					break;
				default: break;
			}
		}
		if (restoreSaved) {
			restoreSprites(savedSprites);
			restorePosition = false;
			restoreStats();
		}
		// actorSlots must hold at least 328 entries. Every actor is initialised before buildSpatialGrid
		// runs.
		for (int slot = 0; slot < 328; slot++) {
			GameObject actor = actorSlots[slot];
            if (actor != null) {
                actor.init();
			}
		}
		buildSpatialGrid();
		restoreSaved = false;
		if (!keepState) {
			activeActor.reset();
			centerCameraOn(activeActor);
		}
		// Runs after activeActor.reset, so the saved position and direction are not overwritten.
		if (restorePosition) {
			activeActor.x = savedPlayerX;
			activeActor.y = savedPlayerY;
			activeActor.setDirection(savedPlayerDirection);
			restorePosition = false;
			centerCameraOn(activeActor);
		}
		if (saveAfterLoad) {
			saveCheckpoint();
			saveAfterLoad = false;
		}
		if (!keepState) {
			focusSprite = activeActor;
			cameraMode = 0;
			centerOffsetX = 0;
			centerOffsetY = 0;
		}
    }

	private static void clearRenderTables() {
		cellStart = null;
		cellEntries = null;
	}

    public static void saveCheckpoint() {
		savedLevel = (byte) levelIndex;
		savedSprites = serializeSprites();
		snapshotStats();
    }

   /**
    * Play begins on screen 4: the camera follows its target, and phase 4 opens the level's intro
    * text pages at the first page.
    */
   private static void startPhase(int phase) {
      cameraEnabled = true;
      introPage = 0;
      setGameState(phase);
   }

   /**
    * Screen 4: one frame of the level, by its phase gameState.
    */
   private static void updateGame() {
      switch (gameState) {
      case 0:
         refreshSprites();
         updateActiveAction();
         updateActorActivation();
         updateCamera();
         // The tiles near the view are gathered again whenever the view enters another 64 px cell.
         int cellX = (-camera.x >> 8) >> 6;
         int cellY = (-camera.y >> 8) >> 6;
         if (cellX != lastCellX || cellY != lastCellY) {
            lastCellX = cellX;
            lastCellY = cellY;
            for (int layer = 0; layer < 3; layer++) {
               collectTilesInRect(layer, cellX, cellY, 4, 4);
            }
         }
         if (banner > 0) {
            --banner;
         }
         // Either soft key pauses, and so does a hideNotify during play (pauseRequest = 2).
         if ((pressedKeys & 0x18000) != 0 || pauseRequest == 2) {
            tryOpenPauseMenu();
            pauseRequest = -1;
         }
         return;
      case 4:
         updateIntroPages();
         return;
      case 11:
         updateFailMessage();
         return;
      case 110:
         updateCutscene();
         updateCamera();
         return;
      case 111:
      case 112:
         finishCutscene();
         return;
      default:
      }
   }

   /**
    * Paints screen 4 for the phase that updateGame runs.
    */
   private static void renderScreen(Graphics graphics) {
      graphics.setClip(0, 0, 208, 208);
      switch (gameState) {
      case 4:
         drawPagedText(graphics);
         return;
      case 11:
         drawFailMessage(graphics);
         return;
      case 110:
         drawCutscene(graphics);
         return;
      case 111:
         drawLetterboxed(graphics);
         return;
      case 112:
         drawTransition(graphics);
         return;
      default:
      }
      renderMap(graphics);
      drawObjects(graphics);
      updateWeather();
      if (banner > 0) {
         drawTitleCard(graphics);
      }
      if (messageSource != null) {
         drawTextBubble(graphics);
      }
   }

   /**
    * The level backdrop: the pre-rendered background scrolled with the camera and wrapped
    * horizontally, then the tiles of layers 1 and 2 that updateGame gathered.
    */
   private static void renderMap(Graphics graphics) {
      int wrapX = -(camera.x >> 8) % 208;
      int imageY = (camera.y >> 8) + (mapHeight * 16 - 208) + viewTop;
      graphics.setColor(fillColor);
      graphics.fillRect(0, 0, 208, 208);
      graphics.setClip(viewLeft, viewTop, 208 - wrapX, clipHeight);
      graphics.drawImage(bufferImage, -wrapX, imageY, 0);
      graphics.setClip(208 - wrapX, viewTop, wrapX, clipHeight);
      graphics.drawImage(bufferImage, 208 - wrapX, imageY, 0);
      graphics.setClip(viewLeft, viewTop, 208, clipHeight);
      for (int layer = 2; layer > 0; layer--) {
         for (int i = 0; i < layerTileCounts[layer]; i++) {
            paintTile(graphics, layerTiles[layer][i]);
         }
      }
   }

   /**
    * The level's objects: the sorted sprites with the layer-0 tiles, then the script shapes.
    */
   private static void drawObjects(Graphics graphics) {
      paintSprites(graphics);
      drawActors(graphics);
   }

   /**
    * Before screen 11 unloads the level and pops back to the bottom of the menu stack: the main
    * menu must be on the stack (after the ending the stack is empty).
    */
   private static void prepareReturnToMenu() {
      stopWeather(true);
      if (stackTop < 0) {
         pushMenu();
      }
   }

   /**
    * A bought upgrade takes effect at once: health is refilled to the new maximum.
    */
   private static void applyUpgrades() {
      GameObject.health = GameObject.maxHealth;
   }

   /**
    * Script command 200: the final scene leads to the ending.
    */
   private static void endGame() {
      enterScene(1000, 0, 0, 0);
   }

   /**
    * Shows a text in the title card for the given number of frames.
    */
   private static void showMessage(byte[] text, int frames) {
      bannerText = text;
      banner = frames;
      bannerIcon = -1;
      textOffsetX = 0;
      bannerSlideStep = 0;
   }
}
