import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int comboTimeoutLength = GameCanvas.comboTimeout.length;
    public static int baseValue = 104;
    public static int viewX;
    public static int viewY;
    public static Sprite[] loadImages;
    public static int frameCount;
    public static boolean paused = false;
    public static int selectedIndex = -1;
    public static int scrollOffset = 0;
    public static Graphics graph;
    public static Graphics graph1;
    public static int currentStage;
    public static int previousStage;
    public static int[] keypadKeyCodes = {77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 53, 54};
    public static int[] otherKeyCodes = {3, 7, 9, 11, 14, 53, 54};
    public static int[] scratchTable;
    public static byte[] resourceBuffer;
    public static int[] columnOffsets;
    public static int[] rowOffsets;
    public static int actionCount;
    public static boolean soundOn;
    public static boolean battleFlag;
    public static int levelCount;
    public static boolean musicOn;
    public static int armor;
    public static byte[] otherObjectData2;
    public static byte[] cellSizes;
    public static byte[] switchRows;
    public static int[] objectList;
    public static byte[] keysState;
    public static byte[] itemMap;
    public static int[] lastScriptPos;
    public static int[] frameTable;
    public static int[] offsets;
    public static int[] moveDx;
    public static int[] counts;
    public static int cameraLimit;
    public static boolean soundPaused;
    public static int menuIndex;
    public static int menuTop;
    public static int menuCount;
    public static long lastFrameTime;
    public static Sprite2 focusSprite;
    public static byte cameraMode;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static int stateTimer;
    public static int stateStep;
    public static int statePhase;
    public static int menuCursor;
    public static int menuScroll;
    public static int menuTimer;
    public static int currentLevel2;
    public static int levelIndex;
    public static int gameMode;
    public static Sprite2 player;
    public static int bonusCount;
    public static int timeBonus;
    public static int comboCount;
    public static int comboTimer;
    public static int scriptMode;
    public static final int[] bodyFrames;
    public static final int[] flags;
    public static int loadedLevel;
    public static byte[] imageData;
    public static int mapWidth;
    public static int mapHeight;
    public static int scrollLimit;
    public static boolean restorePosition;
    public static int savedPlayerX;
    public static int savedPlayerY;
    public static int savedPlayerDirection;
    public static boolean restoreSaved;
    public static boolean saveAfterLoad;
    public static long startTime3;
    public static boolean[] spriteEnabled;
    public static boolean newGame;
    public static int spriteCount;
    public static int maxY;
    public static int scriptBase;
    public static Sprite2[] coinList;
    public static Sprite2[] doorList;
    public static Sprite2[] enemyList;
    public static Sprite2[] itemSprites;
    public static Sprite2[] switchList;
    public static Sprite2[] itemList;
    public static Sprite2[] bigItemList;
    public static Sprite2[] particleSprites;
    public static Sprite2[] hazardList;
    public static Sprite2[] blockList;
    public static Sprite2 bossA;
    public static Sprite2 bossActor;
    public static Sprite2 keyActor;
    public static Sprite2[] actorSlots;
    public static short[] cellEntries;
    public static short[] cellStart;
    public static byte[] savedObjects;
    public static byte savedLevelIndex;
    public static int[] spriteFrameRefs;
    public static int keyCode;

	/**
	 * Runs one step of the level load, chosen by currentStage. Each case does one part of the load
	 * and then calls collectGarbage before the next part.
	 */
	private static void runCurrentStage() {
		switch (currentStage) {
			case 0:
				return;
			case 1:
				Sprite.releaseAll();
				currentLevel2 = bodyFrames[levelIndex];
				startTime3 = System.currentTimeMillis();
				stopSound();
				releaseSprites();
				clearLevelData();
				clearRenderTables();
				// Starting from an empty set keeps sprites enabled for an earlier level from
				// carrying over.
				for (int i = 0; i < 40; i++) {
					spriteEnabled[i] = false;
				}
				spriteEnabled[8] = true;
				if (flags[levelIndex] == 1) {
					spriteEnabled[0] = true; spriteEnabled[1] = true;
					spriteEnabled[6] = true;
				}
				if (flags[levelIndex] == 2) {
					spriteEnabled[4] = true;
					spriteEnabled[6] = true;
				}
				if (flags[levelIndex] == 0) {
					spriteEnabled[6] = true;
					spriteEnabled[0] = true; spriteEnabled[1] = true;
				}
				// Sprites 7 to 11, 21, 22 and 25 are enabled for every level. Flags 0 and 1 add 0,
				// 1 and 6; flags 2 adds 4 and 6.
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
				initSeenKeys();
				int i = 0;
				// Unlike in loadLevel, args is not cleared between records, so slots beyond a
				// record's own count keep earlier values.
				int[] args = new int[22];
				// Each record: arg count, type, row, x, y, args, then path points of 6 bytes each
				while (i < imageData.length) {
					int n = 0xff & imageData[i++];
					short m = (short) ((0xff & imageData[i++]) + ((0xff & imageData[i++]) << 8));
					// Skips row, x and y, two bytes each, which this pass does not read.
					i += 6;
					for (int k = 0; k < n - 4; k++) {
						// Values are little-endian 16-bit, cast to short so they sign-extend.
						// Bytes 0x34 0x12 give 0x1234, and 0xFF 0xFF gives -1. args holds 22
						// values, so a record's count byte must stay at or below 26.
						args[k] = (short) ((0xff & imageData[i++]) + ((0xff & imageData[i++]) << 8));
					}
					int pathsround = (short) ((0xff & imageData[i++]) + ((0xff & imageData[i++]) << 8)) * 6;
					i += pathsround;
					switch (m) {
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
							applySpriteOption(args[0], args[3]);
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
				// Any sprite that neither the level type nor a record enabled is dropped before
				// stages 5 to 11 load the enabled ones.
				for (int k = 0; k < 40; k++) {
					if (!spriteEnabled[k]) {
						loadImages[k] = null;
					}
				}
				collectGarbage();
				break;
			}
			case 4:
				// Sprite 46 is reloaded when the level's flags value differs from the one stage 13
				// records, or when the sprite is absent.
				if (flags[levelIndex] != loadedLevel || loadImages[46] == null) {
					loadResource("/d10", true);
					loadImages[46] = new Sprite();
					loadImages[46].load(readResource(flags[levelIndex]), 0);
					clearResources();
				}
				// scrollMap runs with graph as the sprite target and a 208 by 208 clip. The target
				// then goes back to graph1 and sprite 46 is released.
				Sprite.setGraphics(graph);
				graph.setClip(0, 0, 208, 208);
				// Tiles are 16 pixels, so this scrolls the 208-pixel view to the bottom of the
				// map. A map 20 rows high gives -(320 - 208) = -112.
				scrollMap(0, (mapHeight * 16 - 208) * -1);
				Sprite.setGraphics(graph1);
				Sprite.releaseAll();
				loadImages[46] = null;
				collectGarbage();
				break;
			case 5: {
				loadResource("/d3", false);
				for (int i = 0; i < 7; i++) {
					// Each stage loads one resource file covering a fixed slice of loadImages: 0-6
					// here, then 7-11, 12-21, 22-26, 27-33, 34-38 and 39. readResource takes the
					// index within the slice. Sprites already present are kept, which is how 7-11
					// survive releaseSprites without reloading.
					if (spriteEnabled[i] && loadImages[i] == null) {
						loadImages[i] = new Sprite();
						loadImages[i].load(readResource(i), 0);
						for (int j = 0; j < loadImages[i].frameCount; j++) {
							loadImages[i].buildFrame(j, 0, -1, -1);
						}
						// Sprites 2, 3 and 4 get no extra palettes 42 and 46.
						if (i != 2 && i != 3 && i != 4) {
							loadImages[i].addPalette(42);
							loadImages[i].addPalette(46);
						}
						loadImages[i].finish();
					}
				}
				clearResources();
				collectGarbage();
				break;
			}
			case 6: {
				loadResource("/d4", false);
				for (int i = 0; i < 5; i++) {
					if (spriteEnabled[7 + i] && loadImages[7 + i] == null) {
						loadImages[7 + i] = new Sprite();
						loadImages[7 + i].load(readResource(i), 0);
					}
				}
				clearResources();
				collectGarbage();
				break;
			}
			case 7: {
				loadResource("/d5", false);
				for (int i = 0; i < 10; i++) {
					if (spriteEnabled[12 + i] && loadImages[12 + i] == null) {
						loadImages[12 + i] = new Sprite();
						loadImages[12 + i].load(readResource(i), 0);
					}
				}
				clearResources();
				collectGarbage();
				break;
			}
			case 8: {
				loadResource("/d6", false);
				for (int i = 0; i < 5; i++) {
					if (spriteEnabled[22 + i] && loadImages[22 + i] == null) {
						loadImages[22 + i] = new Sprite();
						loadImages[22 + i].load(readResource(i), 0);
					}
				}
				clearResources();
				collectGarbage();
				break;
			}
			case 9: {
				loadResource("/d7", false);
				for (int i = 0; i < 7; i++) {
					if (spriteEnabled[27 + i] && loadImages[27 + i] == null) {
						loadImages[27 + i] = new Sprite();
						loadImages[27 + i].load(readResource(i), 0);
					}
				}
				clearResources();
				collectGarbage();
				break;
			}
			case 10: {
				loadResource("/d8", false);
				for (int i = 0; i < 5; i++) {
					if (spriteEnabled[34 + i] && loadImages[34 + i] == null) {
						loadImages[34 + i] = new Sprite();
						loadImages[34 + i].load(readResource(i), 0);
					}
				}
				clearResources();
				collectGarbage();
				break;
			}
			case 11: {
				loadResource("/d9", false);
				for (int i = 0; i < 1; i++) {
					if (spriteEnabled[39] && loadImages[39] == null) {
						loadImages[39] = new Sprite();
						loadImages[39].load(readResource(0), 0);
					}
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
							// A reference of 0x00050003 means sprite 5, frame 3. A value of -1
							// marks an empty reference.
							if (spriteFrameRefs[l] != -1 && (spriteFrameRefs[l] & 0xFFFF0000) >> 16 == i) {
								loadImages[i].loadFrame(spriteFrameRefs[l] & 0xFFFF);
							}
						}
					}
				}
				// Sprites 0 and 9 are left out of this rebuild, as are sprites isAllowed rejects.
				for (int i = 1; i < 40; i++) {
					if (loadImages[i] != null && loadImages[i].frames != null && isAllowed(i) && i != 9) {
						for (int j = 0; j < loadImages[i].frameCount; j++) {
							loadImages[i].buildFrame(j, 0, -1, -1);
						}
						loadImages[i].finish();
					}
				}
				collectGarbage();
				break;
			case 13:
				loadedLevel = flags[levelIndex];
				collectGarbage();
				break;
			case 14:
				// A level loaded from saved objects is not a new game, so stage 15 continues it
				// instead of starting script 1.
				newGame = !restoreSaved;
				prepareLevel();
				collectGarbage();
				break;
			case 15: {
				long time2 = System.currentTimeMillis();
				long time3 = 0;
				// Wait for a key press that is not a release or repeat event
				if (keyCode == 0 || (keyCode & 0x100000) != 0 || (keyCode & 0x200000) != 0) {
					// Stepping currentStage back keeps the sequence on this stage until a plain
					// key press arrives.
					currentStage--;
					return;
				}
				Sprite2.activeCount = 0;
				setGameState(4);
				setInputMode(4);
				if (levelIndex != gameMode) gameMode = levelIndex;
				if (newGame) {
					beginScript(1);
				} else {
					continueGame();
				}
				scriptMode = 1;
				collectGarbage();
				break;
			}
			default:
				break;
		}
    }

    private static void collectGarbage() {
        // System.gc is only a request. It runs after each step so freed sprites and buffers can be
        // reclaimed before the next load.
        System.gc();
    }

	private static void releaseSprites() {
		Sprite.releaseAll();
    	// Sprites 7 to 11 stay loaded across this release. Sprite 42 is dropped only when
    	// isAllowed(42) holds.
    	for (int i = 0; i < 40; i++) {
           if (i < 7 || i >= 12)
           loadImages[i] = null;
    	}
    	loadImages[46] = null;
		if (isAllowed(42))
			loadImages[42] = null;
		collectGarbage();
	}
	private static void cleanupStage() {
		switch (currentStage) {
			case 1:
				releaseSprites();
				break;
			case 2:
				break;
			case 6:
				collectGarbage();
				// popMenu has to lower actionCount, or this loop never ends.
				while (actionCount >= 0) {
					popMenu();
				}
				battleFlag = true;
				break;
			case 4:
				loadResource("/d2", true);
				break;
			case 3:
				clearLevelData();
				clearRenderTables();
				break;
			case 5:
				armor++;
				// Loads sprite 42 from entry 0 of whichever resource is open. Its frames are built
				// only when isAllowed(42) holds.
				loadImages[42] = new Sprite();
				loadImages[42].load(readResource(0), 0);
				if (isAllowed(42)) {
					loadImages[42].buildFrame(0, 0, -1, -1);
					loadImages[42].finish();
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
		keysState = null;
		itemMap = null;
		switchRows = null;
		objectList = null;
		moveDx = null;
		counts = null;
		lastScriptPos = null;
		frameTable = null;
		offsets = null;
		otherObjectData2 = null;
		cellSizes = null;
		imageData = null;
		// -1 marks map size and scroll limit as not loaded.
		mapWidth = -1;
		scrollLimit = -1;
		mapHeight = -1;
	}

    /**
     * Builds actors and tiles from the imageData records. With keepState false the player is
     * created and the camera reset. With keepState true, tiles are re-added only when hideObjects
     * is set, and the player is left alone. fullReload clears existing actors first.
     */
    private static void loadLevel(boolean keepState, boolean hideObjects, int scrollAdjust, boolean fullReload) {
		int i = 0;
		spriteCount = 0;
		int[] args = new int[22];
		int[] otherData = new int[60];
		if (fullReload) {
			clearActors();
		}
		if (fullReload || keepState) maxY = 0;
		// Rows continue after those of earlier loads. maxY holds the highest row seen so far and
		// goes back to 0 only on a full reload or when keepState is set.
		scriptBase = maxY;
		Sprite2.entryCount = 0;
		stopSnow(true);
		// Each record: arg count, type, row, x, y, args, then path points of 3 values each
		while (i < imageData.length) {
			int n = 0xff & imageData[i++];
			short m = (short) ((0xff & imageData[i++]) + ((0xff & imageData[i++]) << 8));
			short h = (short) ((0xff & imageData[i++]) + ((0xff & imageData[i++]) << 8));
			short rowIndex = (short) (h + scriptBase);
			short off = (short) ((0xff & imageData[i++]) + ((0xff & imageData[i++]) << 8));
			short off2 = (short) ((0xff & imageData[i++]) + ((0xff & imageData[i++]) << 8));
			if (maxY < rowIndex) maxY = rowIndex;
			// scrollAdjust counts tiles; each one shifts x by 16 pixels.
			off = (short) (off + scrollAdjust * 16);
			int k;
			for (k = 0; k < n - 4; k++) {
				args[k] = (short) ((0xff & imageData[i++]) + ((0xff & imageData[i++]) << 8));
			}
			// Unused argument slots are zeroed so constructors never see values from the previous
			// record.
			for (; k < 22; k++) {
				args[k] = 0;
			}
			short pathsround = (short) ((0xff & imageData[i++]) + ((0xff & imageData[i++]) << 8));
			// otherData holds 60 values, so a record may carry at most 20 path points of three
			// values.
			for (int p = 0; p < pathsround * 3; p++) {
				otherData[p] = (short) ((0xff & imageData[i++]) + ((0xff & imageData[i++]) << 8));
			}
			switch (m) {
				case 0: {
					if (!keepState) {
						// An entry with a negative args[2] adds no tile.
						if (args[2] >= 0)
							addTileEntry(args[0], args[1], args[2], off, off2);
					} else {
						if (hideObjects) {
							if (args[2] >= 0)
								addTileEntry(args[0], args[1], args[2], off, off2);
							// A tile at or beyond scrollLimit tiles also gets a copy shifted left
							// by scrollLimit * 16 pixels.
							if (off >= scrollLimit * 16 && args[2] >= 0)
								addTileEntry(args[0], args[1], args[2], off - scrollLimit * 16, off2);
						}
					}
					break;
				}
				case 1: {
					if (!keepState) {
						addTileSprite(off, off2, rowIndex, args);
					} else {
						if (hideObjects) {
							addTileSprite(off, off2, rowIndex, args);
							if (off >= scrollLimit * 16) {
								addTileSprite(off - scrollLimit * 16, off2, rowIndex, args);
							}
						}
					}
					break;
				}
				case 2: {
					if (!keepState) {
						switch (flags[levelIndex]) {
							case 1:
								player = new Sprite2((byte) 2, new int[]{0}, 6, 0, 0, rowIndex);
								Sprite2.companion = null;
								break;
							case 2:
								player = new Sprite2((byte) 2, new int[]{0}, 6, 0, 0, rowIndex);
								Sprite2.companion = new Sprite2((byte) 14, new int[]{2, 0, -1, 50}, 25, off, off2, ++Sprite2.nextId);
								addActor(Sprite2.companion);
								addToList(Sprite2.companion, switchList);
								Sprite2.companion.attributes |= 0x40000;
								break;
							case 0:
								player = new Sprite2((byte) 2, new int[]{0}, 6, 0, 0, rowIndex);
								Sprite2.companion = null;
								break;
						}
						Sprite2.mainPlayer = player;
						Sprite2.health = Sprite2.maxHealth;
						Sprite2.currentCompanion = Sprite2.companion;
						player.setLayer(0);
						addActor(player);
						Sprite2.playerAnchor = player.getAnchor(0, 0);
						Sprite2.score = 0;
						Sprite2.combo = 0;
						player.attachedObject = null;
						player.heldObject = null;
						Sprite2.grabbed = null;
						Sprite2.riding = null;
						Sprite2.target = null;
						Sprite2.marker = new Sprite2((byte) 17, new int[]{10, 37, 7, 0}, 10, 0, 0, ++Sprite2.nextId);
						Sprite2.marker.attributes |= 0x40000;
						addToLayer(Sprite2.marker, (byte) 7);
						// Positions are 8-bit fixed point, so x 40 becomes 40 << 8 = 10240.
						player.x = off << 8;
						player.y = off2 << 8;
						player.setDirection(args[0]);
						if (Sprite2.playerMode == 3) {
							player.mode = 1;
						} else {
							player.mode = 0;
						}
						centerOnSprite(player);
					}
					break;
				}
				case 3: {
					Sprite2 c = new Sprite2((byte) 3, args, args[2], off, off2, rowIndex);
					addToList(c, coinList);
					c.setState(5);
					addActor(c);
					spriteCount++;
					break;
				}
				case 4: {
					Sprite2 ca = new Sprite2((byte) 4, args, 11, off, off2, rowIndex);
					addActor(ca);
					addToList(ca, bigItemList);
					break;
				}
				case 5: {
					// entryCount was reset to 0 above, so this table holds only the entries of
					// this load.
					Sprite2.flagsTable[Sprite2.entryCount] = rowIndex;
					Sprite2.moveDx[Sprite2.entryCount] = off << 8;
					Sprite2.offsets[Sprite2.entryCount] = off2 << 8;
					// Addition binds tighter than the shift, so this is (off + args[0]) << 8. With
					// off 32 and args[0] 16 it gives 48 << 8 = 12288, in the same 8-bit fixed
					// point as moveDx.
					Sprite2.frameTable[Sprite2.entryCount] = off + args[0] << 8;
					Sprite2.endOffsets[Sprite2.entryCount] = off2 + args[1] << 8;
					Sprite2.entryCount++;
					break;
				}
				case 6: {
					Sprite2 c2 = new Sprite2((byte) 5, args, 10, off, off2, rowIndex);
					addToLayer(c2, (byte) 7);
					break;
				}
				case 7: {
					Sprite2 d = new Sprite2((byte) 6, args, args[2], off, off2, rowIndex);
					addToList(d, doorList);
					addActor(d);
					spriteCount += d.params[18];
					break;
				}
				case 10: {
					Sprite2 c = new Sprite2((byte) 10, args, args[0], off, off2, rowIndex);
					addActor(c);
					addToList(c, enemyList);
					break;
				}
				case 11: {
					if (!keepState) {
						addEffect(new Sprite2((byte) 11, args, -1, off, off2, rowIndex));
					}
					break;
				}
				case 12: {
					Sprite2 c = new Sprite2((byte) 12, args, args[0], off, off2, rowIndex);
					addActor(c);
					addToList(c, itemSprites);
					break;
				}
				case 13: {
					Sprite2 c = new Sprite2((byte) 14, args, 25, off, off2, rowIndex);
					addActor(c);
					addToList(c, switchList);
					break;
				}
				case 15: {
					Sprite2 c3 = new Sprite2((byte) 16, args, args[0], off, off2, rowIndex);
					addToLayer(c3, (byte) c3.params[9]);
					addToList(c3, itemList);
					break;
				}
				case 16: {
					Sprite2 c4 = new Sprite2((byte) 17, args, args[0], off, off2, rowIndex);
					addToLayer(c4, (byte) args[2]);
					break;
				}
				case 17: {
					Sprite2 c5 = new Sprite2((byte) 18, args, args[0], off, off2, rowIndex);
					addActor(c5);
					break;
				}
				case 18: {
					Sprite2 c6 = new Sprite2((byte) 19, args, 25, off, off2, rowIndex);
					addActor(c6);
					addToList(c6, particleSprites);
					break;
				}
				case 19: {
					Sprite2 c7 = new Sprite2((byte) 20, args, 25, off, off2, rowIndex);
					addActor(c7);
					break;
				}
				case 21: {
					Sprite2 c8 = new Sprite2((byte) 22, args, args[0], off, off2, rowIndex);
					addActor(c8);
					addToList(c8, hazardList);
					break;
				}
				case 22: {
					Sprite2 c9 = new Sprite2((byte) 23, args, 35, off, off2, rowIndex);
					addActor(c9);
					addToList(c9, blockList);
					break;
				}
				case 23: {
					Sprite2 c11 = new Sprite2((byte) 24, args, 36, off, off2, rowIndex);
					addActor(c11);
					bossA = c11;
					break;
				}
				case 26: {
					Sprite2 c11 = new Sprite2((byte) 27, args, 39, off, off2, rowIndex);
					addActor(c11);
					bossActor = c11;
					break;
				}
				case 27: {
					Sprite2 c11 = new Sprite2((byte) 28, args, 39, off, off2, rowIndex);
					addActor(c11);
					break;
				}
				case 28: {
					Sprite2 c11 = new Sprite2((byte) 30, args, args[0], off, off2, rowIndex);
					addActor(c11);
					keyActor = c11;
					break;
				}
				case 29: {
					Sprite2 c11 = new Sprite2((byte) 31, args, args[0], off, off2, rowIndex);
					addActor(c11);
					break;
				}
				case 100:
					addTrigger(new Sprite2((byte) 100, args, -1, off, off2, rowIndex));
					break;
				case 101:
					addTrigger(new Sprite2((byte) 101, args, -1, off, off2, rowIndex));
					break;
				case 102:
					addTrigger(new Sprite2((byte) 102, args, -1, off, off2, rowIndex));
					break;
				case 103:
					addTrigger(new Sprite2((byte) 103, args, -1, off, off2, rowIndex));
					break;
				case 104:
					addTrigger(new Sprite2((byte) 104, args, -1, off, off2, rowIndex));
					break;
				case 105:
					addTrigger(new Sprite2((byte) 105, args, -1, off, off2, rowIndex));
					break;
				case 106:
					addTrigger(new Sprite2((byte) 106, args, -1, off, off2, rowIndex));
					break;
				case 107:
					addTrigger(new Sprite2((byte) 107, args, -1, off, off2, rowIndex));
					break;
				case 108:
					addTrigger(new Sprite2((byte) 108, args, -1, off, off2, rowIndex));
					break;
				case 109:
					addTrigger(new Sprite2((byte) 109, args, -1, off, off2, rowIndex));
					break;
				default: break;
			}
		}
		if (restoreSaved) {
			restoreObjects(savedObjects);
			// Clearing restorePosition here means that when a saved object snapshot is restored,
			// the saved player position block below is skipped.
			restorePosition = false;
			finishRestore();
		}
		// actorSlots must hold at least 328 entries. Every actor is initialised before linkActors
		// runs.
		for (int z = 0; z < 328; z++) {
			Sprite2 cursor = actorSlots[z];
            if (cursor != null) {
                cursor.init();
			}
		}
		linkActors();
		restoreSaved = false;
		if (!keepState) {
			player.reset();
			centerOnSprite(player);
		}
		// Runs after player.reset, so the saved position and direction are not overwritten.
		if (restorePosition) {
			player.x = savedPlayerX;
			player.y = savedPlayerY;
			player.setDirection(savedPlayerDirection);
			restorePosition = false;
			centerOnSprite(player);
		}
		// Saving comes after the position restore, so the snapshot includes it.
		if (saveAfterLoad) {
			resetState();
			saveAfterLoad = false;
		}
		if (!keepState) {
			focusSprite = player;
			cameraMode = 0;
			cameraOffsetX = 0;
			cameraOffsetY = 0;
		}
    }

	private static void clearRenderTables() {
		cellStart = null;
		cellEntries = null;
	}

    public static void resetState() {
		// The level index is stored in a byte, so values above 127 read back negative.
		savedLevelIndex = (byte) levelIndex;
		savedObjects = serializeObjects();
		saveState();
    }
}
