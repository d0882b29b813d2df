import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	public static int cameraX3;

	public static int cameraY2;

	public static Sprite[] sprites;

	public static Sprite font;

	public static Sprite auxSprite;

	public static int gameState;

	public static GameCanvas instance;

	public static int lastRow = -1;

	public static boolean paused2;

	public static int fadeStep2 = 0;

	public static Image background;

	public static Graphics screenGraphics;

	public static Graphics frontBuffer;

	public static int animTick;

	public static int stage2;

	public static int frameCount2;

	public static int[] codeTable = { 60, 1, 131074, 77, 61, 3, 59, 15, 4, 5, 60, 54 };

	public static int menuLength;

	public static byte[] resourceBuffer;

	public static boolean inBattle;

	public static int cameraX;

	public static int cameraLimitX;

	public static int lastGridY;

	public static int columnCount2;

	public static int groupCount;

	public static boolean[] flags;

	public static int cellCount;

	public static int listBottom;

	public static int elapsedTicks;

	public static int lastRow2;

	public static int actionCount;

	public static int bodyFrame;

	public static int frameCount3;

	public static int nextScreen;

	public static int tickCount;

	public static int levelIndex;

	public static int gameMode;

	public static Sprite2 camera;

	public static int levelIndex3;

	public static int cameraOffsetX2;

	public static int cameraOffsetY2;

	public static final int[] bodyFrames;

	public static final int[] flags2;

	public static int mapWidth;

	public static int mapHeight;

	public static boolean dirty2;

	public static boolean finished2;

	public static byte[] titleBitmap;

	public static byte[] subtitleBitmap;

	public static int highlightIndex;

	public static int stage;

	public static boolean gameOver;

	public static boolean dialogActive;

	public static boolean exiting;

	public static int activeSlot;

	public static final int[][] gameDataTable;

	public static int itemCount;

	public static byte[] upgradeLevels;

	public static int cooldown;

	public static int attackTicks;

	public static Sprite2 playerSprite;

	public static Sprite2 selectorSprite;

	public static Sprite2 targetSprite;

	public static Sprite2 enemySprite;

	public static int spawnX;

	public static int spawnY;

	public static boolean needsRedraw2;

	public static int levelIndex2;

	public static int keyState;

	public static boolean backRequested;

	public static int bonusCount;

	public static short attempts;

	/**
	 * Enters screen 4 with no queued next screen and restarts the tick count. Both
	 * cached-background markers are set to -1 so the next draw repaints.
	 */
	public static void setStage(int aStage)
	{
		stage = aStage;
		setScreen(4);
		nextScreen = -1;

		setPhase(11);

		tickCount = 0;
		// -1 makes the next draw rebuild its cached background.
		cameraY2 = -1;
		cameraX3 = -1;
	}

	private static void updateIntro()
	{
		tickCount++;

		// The sound starts on tick 5, and keys count only from tick 7, so an early press cannot
		// skip the intro.
		if (tickCount == 5)
		{
			stopSounds();
			playSoundOnce(19);
		}

		if (tickCount > 6 && keyState != 0 && (keyState & 0x100000) == 0)
		{
			attempts++;

			dirty2 = true;
			finished2 = false;
			releaseSprites();
			highlightIndex = -1;
			setScreen(10);
			stage2 = 0;
			cameraX3 = -1;
			cameraY2 = -1;
		}
	}

	private static void drawIntro2(Graphics aGraphics)
	{
		aGraphics.setClip(0, 0, 208, 208);

		// Any non-zero cameraY2, such as the -1 set by setStage and the update methods, rebuilds
		// the off-screen background once. Later frames only copy the image.
		if (cameraY2 != 0)
		{
			cameraY2 = 0;

			screenGraphics.setClip(0, 0, 208, 208);

			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 208, 208);

			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 54, 208, 100);

			screenGraphics.setColor(16711680);
			screenGraphics.drawLine(0, 53, 208, 53);
			screenGraphics.drawLine(0, 154, 208, 154);

			Sprite.drawAll(screenGraphics);

			// Stage 64 adds a heading and moves the body text 11 px lower and the prompt 6 px
			// higher.
			if (stage == 64)
			{
				font.setFrame(1);
				font.drawDataAlpha(getDataBlob(63), 104, 63, 3);
			}

			font.setFrame(0);
			byte[] buffer = getDataBlob(stage);
			short[] offsets = font.decodeShorts(buffer, 178);
			font.drawFrames(buffer, offsets, 104, 104 + (stage == 64 ? 1 : -10), 0, -1, 3);

		} // end update background buffer

		aGraphics.drawImage(background, 0, 0, 0);

		Sprite.drawAll(aGraphics);

		// The prompt switches frames every 4 ticks.
		auxSprite.setFrame((animTick % 8) < 4 ? 0 : 1);
		auxSprite.drawData(getDataBlob(69), 104, 208 - (stage == 64 ? 39 : 33), 3);
	}

	private static void drawLoading(Graphics aGraphics)
	{
		if (cameraY2 != 0)
		{
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 208, 208);

			byte[] buffer;
			if (gameOver)
			{
				buffer = getDataBlob(357);
			}
			else
			{
				if (sprites[42] != null)
				{
					sprites[42].setFrame(0);
					sprites[42].paint(screenGraphics, 0, 104, 104, 0);
				}
				else
				{
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 0, 208, 208);
				}

				buffer = getDataBlob(72);

				drawBanner(screenGraphics, 2, 20, -3004672, -181746, 16777215);

				font.setFrame(0);
				font.drawData(getDataBlob(71), 104, 12, 3);
			}

			drawBanner(screenGraphics, 24, 160, -847151431, -843467302, 16777215);

			short[] offsets = font.decodeShorts(buffer, 204);

			font.setFrame(0);
			font.spacing = 3;
			font.paintFrames(screenGraphics, buffer, offsets, 104, 104, 0, -1, 3);

			if (tickCount >= 30)
			{
				auxSprite.setFrame(0);
				drawFrame(auxSprite, screenGraphics, 69, 104, 193, 3);
			}
		}

		aGraphics.drawImage(background, 0, 0, 0);
	}

	private static void updateTitle()
	{
		if (++tickCount == 30)
		{
			cameraY2 = -1;
		}

		// Keys are ignored for the first 30 ticks, which is also when the prompt appears in
		// drawLoading.
		if ((tickCount >= 30) && (keyState != 0) && ((keyState & 0x200000) == 0) && ((keyState & 0x100000) == 0))
		{
			// The first accepted press shows the second page (blob 357) when Menu.isReady, and
			// only a later press moves on to the menu.
			if (!gameOver && Menu.isReady())
			{
				gameOver = true;
				tickCount = 0;

				cameraY2 = -1;
				return;
			}

			loadMenu(codeTable, 1);
			setScreen(2);

			if (Menu.isReady())
			{
				pushMenu();
				handleAction(61);
				return;
			}

			initGame();
			setScreen(11);
		}
	}

	private static void scrollMap(int aX, int aY)
	{
		sprites[46].moveTo(0, aX, aY, 0);
	}

	private static void drawSelection(Graphics aGraphics)
	{
		// The map is painted once into the background buffer and then dropped from sprites[46], so
		// later frames only copy the image.
		if (needsRedraw2)
		{
			screenGraphics.setClip(0, 0, 208, 208);
			screenGraphics.setColor(4899);
			screenGraphics.fillRect(0, 0, 208, 208);
			Sprite.drawAll(screenGraphics);
			// map rows are 16 pixels high; show the bottom of the map
			scrollMap(0, -(mapHeight * 16 - 208));
			Sprite.clearAll();
			sprites[46] = null;
			screenGraphics.setClip(0, 0, 208, 208);
			sprites[8].moveTo(18, 104, 92, 0);
			Sprite.drawAll(aGraphics);
			needsRedraw2 = false;
		}

		aGraphics.setClip(0, 0, 208, 208);
		aGraphics.drawImage(background, 0, 0, 0);

		if (attackTicks != 4)
		{
			drawHud(true);
		}

		if (upgradeLevels[activeSlot] == 1)
		{
			font.drawData(getDataBlob(380), 104, 72, 1);
		}

		switch (attackTicks)
		{
		case 0:
			paintEnemy(aGraphics);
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

			if (exiting)
			{
				drawSoftKeys(aGraphics, 53, 60);
				break;
			}
			drawSoftKeys(aGraphics, 57, 60);
			break;

		case 1:
			paintEnemy(aGraphics);
			break;

		case 2:
		{
			paintEnemy(aGraphics);

			short[] offsets = auxSprite.decodeShorts(getDataBlob(392), 145);
			int textX = 0;
			int textY = 0;
			int bubbleWidth;
			int bubbleHeight;

			if (offsets[0] > 1)
			{
				bubbleWidth = 147;
				bubbleHeight = 10 * offsets[0];
			}
			else
			{
				bubbleWidth = auxSprite.getTextWidth(getDataBlob(392));
				bubbleHeight = 10;
			}

			enemySprite.drawBubble(aGraphics, 392, bubbleWidth, bubbleHeight);
		}
		break;

		case 3:
			// Below the price, a notice is shown and nothing else happens.
			if (bonusCount < gameDataTable[activeSlot][10])
			{
				drawPanel(aGraphics, 0, 100, 208, 60, -847151431, -843467302);
				font.setFrame(1);
				font.drawData(getDataBlob(388), 104, 120, 1);
				drawSoftKeys(aGraphics, 53, 60);
				break;
			}

			if (upgradeLevels[activeSlot] == 1)
			{
				cameraX3 = -1;
				dialogActive = true;
				showDialog(382, 385, 384);
			}
			break;

		case 4:
		{
			font.setFrame(0);

			aGraphics.setColor(0);
			aGraphics.fillRect(3, 1, 202, 129);
			aGraphics.setColor(-138846);
			aGraphics.fillRect(5, 3, 198, 125);
			aGraphics.setColor(0);
			aGraphics.drawRect(8, 62, 192, 63);

			if (activeSlot != 0 && activeSlot != 4)
			{
				font.drawData(getDataBlob(389), 21, 55, 20);
				font.drawData(getDataBlob(390), 21, 67, 20);
				font.drawData(getDataBlob(391), 21, 79, 20);

				// three stat bars: red shows the maximum, green the current value
				for (int i = 0; i < 3; i++)
				{
					aGraphics.setColor(0);
					aGraphics.drawRect(70, 55 + i * 12, 85, 7);

					aGraphics.setColor(16711680);
					int maxValue = gameDataTable[activeSlot][4 + i * 2];
					// The bar scales a value of 100 to 55 px, so a value of 50 gives 27 px. The
					// current value is drawn over the maximum, so green covers red.
					aGraphics.fillRect(71, 55 + i * 12 + 1, maxValue * 55 / 100, 6);

					aGraphics.setColor(65280);
					int currentValue = gameDataTable[activeSlot][5 + i * 2];
					aGraphics.fillRect(71, 55 + i * 12 + 1, currentValue * 55 / 100, 6);
				}
			}
			else
			{
				font.drawData(getDataBlob(393), 21, 67, 20);

				aGraphics.setColor(0);
				aGraphics.drawRect(70, 67, 85, 7);
				aGraphics.setColor(16711680);
				int barValue = 0;
				int barMax = 0;
				aGraphics.fillRect(71, 68, 8, 6);
				aGraphics.setColor(65280);
			}

			font.setFrame(0);
			short[] offsets = font.decodeShorts(getDataBlob(gameDataTable[activeSlot][1]), 182);
			font.paintFrames(aGraphics, getDataBlob(gameDataTable[activeSlot][1]), offsets, 104, 183, 0, -1, 3);

			paintPlayer(aGraphics);
			drawHud(false);

			if (upgradeLevels[activeSlot] == 1)
			{
				font.drawData(getDataBlob(394), 104, 72, 1);
			}

			font.drawData(getDataBlob(395), 104, 72, 1);
		}
		break;

		default:
			break;
		}

		Sprite.drawAll(aGraphics);
	}

	private static void updateMenu()
	{
		switch (attackTicks)
		{
		case 0:
		{
			boolean shoot = playerSprite.isTriggered();
			boolean targetDone = targetSprite.isTriggered();

			playerSprite.update();
			enemySprite.update();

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
			// state * 2 and the one after hold two animations for player state 0 or 1, so a state
			// outside 0..1 would read past column 14.
			if (gameDataTable[activeSlot][11] == -1)
			{
				targetSprite.setAnim(0);
			}
			else if (playerSprite.animId != 0 && playerSprite.animId != 1)
			{
				if (targetDone && targetSprite.animId != gameDataTable[activeSlot][11 + (playerSprite.state * 2)])
				{
					targetSprite.setAnim(gameDataTable[activeSlot][11 + (playerSprite.state * 2)]);
				}
			}
			else if (targetDone)
			{
				targetSprite.setAnim(gameDataTable[activeSlot][11 + (playerSprite.state * 2) + 1]);
			}

			// BACK
			if ((keyState & 0x408000) != 0)
			{
				if (exiting)
				{
					exiting = false;
					loadMenu(codeTable, menuLength);
					setScreen(2);
					Sprite.clearAll();
					sprites[34] = null;
					sprites[6] = null;
					sprites[6] = null;
					playerSprite = null;
					selectorSprite = null;
					targetSprite = null;
					enemySprite = null;
					return;
				}

				if (backRequested)
				{
					setScreen(100);
					return;
				}

				playerSprite = null;
				selectorSprite = null;
				targetSprite = null;
				enemySprite = null;

				setScreen(10);
				releaseSprites();
				return;
			}

			if ((keyState & 0x1010) != 0)
			{
				cameraX3 = -1;
				playSoundOnce(13);

				activeSlot--;
				if (activeSlot < 0)
				{
					activeSlot = itemCount - 1;
				}
				// At least one slot in 0..itemCount-1 must pass isAccessible, or this loop and the
				// one below never end. Both loops wrap around, so from slot 0 a left press lands
				// on itemCount-1.
				while (!isAccessible(activeSlot))
				{
					activeSlot--;
					if (activeSlot < 0)
					{
						activeSlot = itemCount - 1;
					}
				}

				playerSprite.state = 1;
				// Positions are 8.8 fixed point. A table x of 88 becomes 88 << 8 = 22528, and the
				// painters shift right by 8 to get pixels back.
				playerSprite.posX = gameDataTable[activeSlot][15] << 8;
				playerSprite.setAnim(gameDataTable[activeSlot][2] + playerSprite.state);
			}
			else if ((keyState & 0x2040) != 0)
			{
				cameraX3 = -1;
				playSoundOnce(13);

				activeSlot++;
				if (activeSlot > (itemCount - 1))
				{
					activeSlot = 0;
				}
				while (!isAccessible(activeSlot))
				{
					activeSlot++;
					if (activeSlot > (itemCount - 1))
					{
						activeSlot = 0;
					}
				}

				playerSprite.state = 1;
				playerSprite.posX = gameDataTable[activeSlot][15] << 8;
				playerSprite.setAnim(gameDataTable[activeSlot][2] + playerSprite.state);
			}

			if ((keyState & 0x4020) != 0 && upgradeLevels[activeSlot] == 1)
			{
				attackTicks = 3;
			}

			// Each trigger flips state between 0 and 1 and holds the triggered pose for 20 ticks.
			// Once cooldown drops below 0, the slot's idle animation (column 2 plus state) is set
			// again on every frame.
			if (shoot && (playerSprite.animId != 0) && (playerSprite.animId != 1))
			{
				cooldown = 20;
				playerSprite.state = 1 - playerSprite.state;
				if (playerSprite.state == 0)
				{
					if (gameDataTable[activeSlot][15] != 88)
					{
						// 36608 is 143 << 8, so the sprite stands at pixel x 143 unless the slot's
						// table x is 88.
						playerSprite.posX = 36608;
					}
				}
				else
				{
					playerSprite.posX = gameDataTable[activeSlot][15] << 8;
				}

				playerSprite.setAnim(0 + playerSprite.state);
			}

			if (cooldown >= 0)
			{
				--cooldown;
			}

			if (cooldown < 0)
			{
				playerSprite.setAnim(gameDataTable[activeSlot][2] + playerSprite.state);
				return;
			}
		}
		break;

		// Until enemySprite's animation triggers, nothing else runs. Then it drops flag 0x20000,
		// moves to pixel x 30 and switches to state 2. State 2 returns to browsing (0) the same
		// way.
		case 1:
		{
			enemySprite.update();

			if (enemySprite.isTriggered())
			{
				enemySprite.flags &= ~0x20000;
				enemySprite.setAnim(2);
				enemySprite.posX = 30 << 8;
				attackTicks = 2;
				return;
			}
		}
		break;

		case 2:
		{
			enemySprite.update();

			if (enemySprite.isTriggered())
			{
				enemySprite.setAnim(0);
				attackTicks = 0;
				return;
			}
		}
		break;

		// Back leaves the confirm state, except when the slot has level 1 and bonusCount covers
		// the price in column 10. In that case the draw code has already opened the dialog.
		case 3:
			if ((upgradeLevels[activeSlot] != 1 || bonusCount < gameDataTable[activeSlot][10]) && (keyState & 0x408000) != 0)
			{
				attackTicks = 0;
			}
			break;

		case 4:
		{
			boolean shoot = playerSprite.isTriggered();

			playerSprite.update();

			if (shoot)
			{
				cooldown = 20;
				playerSprite.setAnim(0 + playerSprite.state);
			}

			if (cooldown >= 0)
			{
				--cooldown;
			}

			if (cooldown < 0)
			{
				playerSprite.setAnim(gameDataTable[activeSlot][2] + playerSprite.state);
			}

			if ((keyState & 1) != 0)
			{
				attackTicks = 0;
				return;
			}

			if ((keyState & 0x4020) != 0 && upgradeLevels[activeSlot] == 1)
			{
				attackTicks = 3;
			}
		}
		break;

		default:
			break;
		}
	}

	private static void paintLoadProgress(Graphics aGraphics)
	{
		aGraphics.setColor(0);
		aGraphics.setClip(0, 0, 208, 208);
		aGraphics.fillRect(0, 0, 208, 208);

		auxSprite.setFrame(0);
		auxSprite.spacing = 6;

		short[] offsets = auxSprite.decodeShorts(titleBitmap, 200);
		int totalHeight = offsets[0] * (auxSprite.getHeight() + auxSprite.spacing);

		auxSprite.paintFrames(aGraphics, titleBitmap, offsets, 104, 69, 0, -1, 3);

		if (subtitleBitmap != null)
		{
			short[] subtitleOffsets = auxSprite.decodeShorts(subtitleBitmap, 200);
			// The subtitle starts 16 px below the middle of the title block. Its height is lines
			// times (glyph height + spacing 6).
			auxSprite.paintFrames(aGraphics, subtitleBitmap, subtitleOffsets, 204, 69 + totalHeight / 2 + 16, 0, -1, 24);
		}

		auxSprite.setFrame(0);

		if (stage2 == 7)
		{
			// The final step shows a prompt that switches frames every 7 ticks instead of the
			// progress bar.
			auxSprite.setFrame((animTick % 14) < 7 ? 0 : 1);
			auxSprite.drawData(getDataBlob(69), 104, 176, 3);
			return;
		}

		drawFrame(auxSprite, aGraphics, 70, 104, 176, 3);
		drawProgressBar(aGraphics, 192, stage2, 8);
	}

	/**
	 * Each call runs one loading step and returns so the screen can repaint between steps.
	 * paintLoadProgress draws stage2 against a total of 8.
	 */
	private static void updateLoad()
	{
		switch (stage2)
		{
		case 0:
			stopSounds();
			Sprite.clearAll();

			levelIndex2 = levelIndex;
			bodyFrame = bodyFrames[levelIndex2];

			for (int i = 0; i < 40; i++)
			{
				// sprites 6 to 11 are kept
				if ((i < 7 || i >= 12) && i != 6 && i != 6)
				{
					sprites[i] = null;
				}
			}

			sprites[46] = null;
			camera.posX = 0;
			camera.posY = 0;
			cameraOffsetX2 = cameraOffsetY2 = 0;
			return;

		// sprites[34] is cleared by the loop in step 0 and then reloaded here.
		case 1:
			if (sprites[34] == null)
			{
				loadResource("/d8", false);
				sprites[34] = new Sprite();
				sprites[34].load(readResource(0), 0);
				sprites[34].setBounds(0, 0, -1, -1);
				sprites[34].init();
				clearResources();
				return;
			}
			break;

		case 2:
			if (flags2[levelIndex] == 2)
			{
				if (sprites[6] == null)
				{
					loadResource("/d3", true);
					sprites[6] = new Sprite();
					sprites[6].load(readResource(6), 0);
					sprites[6].setBounds(0, 0, -1, -1);
					sprites[6].init();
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
				sprites[6].setBounds(0, 0, -1, -1);
				sprites[6].init();
				clearResources();
				return;
			}
			break;

		case 3:
			if (flags2[levelIndex] == 2)
			{
				playerSprite = new Sprite2((byte) 1, new int[] { 1 }, 6, spawnX, spawnY, -1);
			}
			else
			{
				playerSprite = new Sprite2((byte) 1, new int[] { 1 }, 6, spawnX, spawnY, -1);
			}

			playerSprite.state = 1;
			playerSprite.posX = gameDataTable[activeSlot][15] << 8;
			playerSprite.setAnim(0 + playerSprite.state);
			return;

		case 4:
		{
			loadResource("/d13", false);
			byte[] mapData = readResource(levelIndex2 + 9);

			// little-endian 16-bit map size
			mapWidth = (short) ((mapData[0] & 0xff) + ((mapData[1] & 0xff) << 8));
			mapHeight = (short) ((mapData[2] & 0xff) + ((mapData[3] & 0xff) << 8));
			return;
		}

		case 5:
		{
			loadResource("/d10", true);
			sprites[46] = new Sprite();
			sprites[46].load(readResource(flags2[levelIndex2]), 0);
			clearResources();
			loadLevelBitmap();
			return;
		}

		case 6:
			selectorSprite = new Sprite2((byte) 1, new int[] { 0 }, 8, 67, 265, -1);
			targetSprite = new Sprite2((byte) 1, new int[] { 0 }, 10, 60, 120, -1);
			enemySprite = new Sprite2((byte) 1, new int[] { 1 }, 34, 0, 180, -1);
			enemySprite.flags |= 0x20000;
			return;

		case 7:
			return;

		case 8:
			// Any key press counts here except the 0x100000 and 0x200000 bits.
			if (keyState != 0 && (keyState & 0x100000) == 0 && (keyState & 0x200000) == 0)
			{
				setScreen(13);
				// The selection screen opens in attackTicks 1, so enemySprite plays its entry
				// before browsing starts.
				activeSlot = 0;
				attackTicks = 1;
				cooldown = 20;

				needsRedraw2 = true;

				if (gameMode <= 2)
				{
					itemCount = 6;
					return;
				}

				itemCount = gameDataTable.length;
				break;
			}

			stage2--; // wait
			return;

		default:
			break;
		}
	}

	private static void drawRightArrow(Graphics g, int x, int y)
	{
		g.setColor(0);
		g.fillTriangle(x, y, x + 7, y - 5, x + 7, y + 5);
	}

	private static void drawLeftArrow(Graphics g, int x, int y)
	{
		g.setColor(0);
		g.fillTriangle(x, y, x - 7, y - 5, x - 7, y + 5);
	}

	private static void drawHud(boolean showArrows)
	{
		font.setFrame(0);
		font.drawData(getDataBlob(gameDataTable[activeSlot][0]), 104, 37, 1);

		if (showArrows)
		{
			// (2 * stage2) % 3 moves the arrows 0 to 2 px apart. They are drawn on frontBuffer,
			// not on the Graphics passed to drawSelection.
			drawRightArrow(frontBuffer, 28 - 2 * stage2 % 3, 65);
			drawLeftArrow(frontBuffer, 180 + 2 * stage2 % 3, 65);
		}

		String buf;
		// Column 10 is the price shown with " $" and compared with bonusCount before a purchase.
		buf = "" + gameDataTable[activeSlot][10] + " $";
		String creditsStr;
		creditsStr = ("" + bonusCount + " $");

		if (upgradeLevels[activeSlot] == 0)
		{
			font.drawData(getDataBlob(386), 104, 60, 1);
		}
		else if (upgradeLevels[activeSlot] == 1)
		{
			font.drawData(buf, 104, 60, 1);
		}
		else
		{
			font.drawData(getDataBlob(387), 104, 60, 1);
		}

		font.setFrame(0);
		font.drawData(creditsStr, 30, 15, 1);
	}

	private static void paintPlayer(Graphics graphics)
	{
		int renderX;
		int renderY;

		renderX = ((playerSprite.posX + camera.posX - playerSprite.offX) >> 8) + cameraOffsetX2;
		renderY = ((playerSprite.posY + camera.posY - playerSprite.offY) >> 8) + cameraOffsetY2;

		if (attackTicks == 4)
		{
			renderY -= 87;
			renderX += 39;
		}

		Sprite spriteSheet = null;
		if (flags2[levelIndex] == 2)
		{
		}

		spriteSheet = sprites[6];

		int renderFrameOffsetX = 0;
		int renderFrameIndex = 0;

		spriteSheet.setFrame(bodyFrame);

		renderFrameIndex = spriteSheet.frameBase[playerSprite.animId] + playerSprite.frame;

		// Flag bit 1 mirrors the frame's x offset and bit 2 its y offset, so the icon follows a
		// flipped sprite.
		renderFrameOffsetX = (playerSprite.flags & 1) != 0 ? (-spriteSheet.offsetsX[renderFrameIndex]) : (spriteSheet.offsetsX[renderFrameIndex]);
		int renderFrameOffsetY = (playerSprite.flags & 2) != 0 ? (-spriteSheet.offsetsY[renderFrameIndex]) : (spriteSheet.offsetsY[renderFrameIndex]);

		drawIcon(graphics, renderX + renderFrameOffsetX, renderY + renderFrameOffsetY + 1);

		// Bit 0x10000 is masked out so it never reaches drawFrame.
		spriteSheet.drawFrame(graphics, playerSprite.animId, playerSprite.frame, renderX, renderY, playerSprite.flags & ~0x10000);
	}

	private static void paintEnemy(Graphics aGS)
	{
		int pX;
		int pY;

		pX = ((enemySprite.posX + camera.posX - enemySprite.offX) >> 8) + cameraOffsetX2;
		pY = ((enemySprite.posY + camera.posY - enemySprite.offY) >> 8) + cameraOffsetY2;

		drawIcon(aGS, enemySprite.posX >> 8, (enemySprite.posY >> 8) - 20);

		sprites[34].drawFrame(aGS, enemySprite.animId, enemySprite.frame, pX, pY, enemySprite.flags & ~0x10000);
	}

	private static void paintTarget(Graphics aGS)
	{
		int pX;
		int pY;

		pX = ((targetSprite.posX + camera.posX) >> 8) + cameraOffsetX2 + 31;
		pY = ((targetSprite.posY + camera.posY) >> 8) + cameraOffsetY2;

		sprites[10].drawFrame(aGS, targetSprite.animId, targetSprite.frame, pX, pY, targetSprite.flags & ~0x10000);
	}

	private static void drawIcon(Graphics graphics, int aX, int aY)
	{
		sprites[7].setFrame(0);
		sprites[7].paint(graphics, 0, aX, aY, 0);
	}
}
