import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
extends Canvas
implements Runnable {
    // Qualified so the table may be declared further down in the class.
    public static final int dataLength = GameCanvas.dataTable.length;
    public static int cameraX3;
    public static int cameraY2;
    public static Sprite[] sprites;
    public static Sprite font;
    public static Sprite auxSprite;
    public static int subState;
    public static GameCanvas instance;
    public static boolean started = false;
    public static int requestedScreen = -1;
    public static boolean paused = false;
    private static long lastTick = 0L;
    private static long startTick = -1L;
    public static Image background;
    public static Graphics screenGraphics;
    public static int animTick;
    public static int stage2;
    public static int frameDelay;
    public static int[] timings = {60, 30, 40, 7, 9, 15, 0, 5, 53, 54};
    public static byte[] resourceBuffer;
    public static int actionCount2;
    public static boolean soundEnabled;
    public static int posX;
    public static int posY;
    public static int posMaxX;
    public static int posMaxY;
    public static int viewX;
    public static int viewY;
    public static int viewLimit;
    public static int actionCount;
    public static int bankCount;
    public static byte[] levelData;
    public static boolean[] flags;
    public static int animStep;
    public static int scrollSpeed;
    public static int scrollLimit;
    public static int itemCount;
    public static int itemIndex;
    public static int itemOffset;
    public static Sprite2 activeAction;
    public static Sprite2 selectedEntity;
    public static Sprite2 focusSprite;
    public static byte cameraMode;
    public static int cursorX2;
    public static int cursorY2;
    public static int targetIndex;
    public static int gameState;
    public static int deferredSetup;
    public static int levelIndex;
    public static int gameMode;
    public static Sprite2 activeActor;
    public static int targetCount;
    public static byte[] titleData;
    public static int banner;
    public static int selectedItem;
    public static int textOffsetX;
    public static int fadeStep2;
    public static int resetFlag;
    public static int frameCount;
    public static int lastU;
    public static int cameraTimer;
    public static int bonusTimer;
    public static byte keyState2;
    public static byte altKeyState;
    public static int dragX;
    public static int dragY;
    public static int cameraOffsetY2;
    public static int clipHeight;
    public static int messageIndex;
    public static boolean pendingRedraw;
    public static int lastInputState;
    public static final int[][] textPages;
    public static int slideY;
    public static int slideTimer;
    public static final int[] flags2;
    public static int elapsed;
    public static final int[] levelIds;
    public static byte[] imageData;
    public static int mapWidth;
    public static int mapHeight;
    public static boolean finished;
    public static int cameraX2;
    public static int cameraY;
    public static boolean dirty2;
    public static boolean finished2;
    public static byte[] titleBitmap;
    public static byte[] subtitleBitmap;
    public static int highlightIndex;
    public static boolean gameOver;
    public static byte[] upgradeLevels;
    public static boolean deferring;
    public static byte editMode;
    public static int keyState;
    public static boolean backRequested;
    public static int bonusCount;
    public static short baseBonus;
    public static short state;
    public static int hoverX;
    public static int hoverY;
    public static boolean hovering;
    public static int baseX;

    private static void drawTitleCard(Graphics graphics) {
        Sprite.setTarget(graphics);
        graphics.setColor(0);
        auxSprite.lineSpacing = 4;
        int lineWidth = 200;
        // With an item icon shown, the wrap width shrinks by 16 and the text moves right by 8 to
        // leave room for it.
        if (selectedItem != -1) {
            lineWidth -= 16;
        }
        short[] lines = auxSprite.wrapText(titleData, lineWidth);
        int textX = 104;
        if (selectedItem != -1) {
            textX += 8;
        }
        // Text block height is the lines plus the gaps between them plus 10 of padding, e.g. 3
        // lines of height 10 with spacing 4 give 30 + 8 + 10 = 48.
        int blockHeight = lines[0] * auxSprite.getLineHeight() + (lines[0] - 1) * auxSprite.lineSpacing + 10;
        // Centres the block inside the current clip band, not the whole screen.
        int blockTop = cameraOffsetY2 + (clipHeight - blockHeight) / 2;
        graphics.fillRect(0, blockTop, 208, blockHeight);
        auxSprite.setPalette(0);
        auxSprite.drawLines(titleData, lines, textX + textOffsetX, blockTop + blockHeight / 2 + 0, 0, -1, 3);
        if (selectedItem != -1) {
            short maxLen = 0;
            int line = 0;
            int index = 2;
            // wrapText's result holds the line count in slot 0 and each line's width at the even
            // slots 2, 4, 6 and so on, which this loop scans for the widest line.
            while (line < lines[0]) {
                if (lines[index] > maxLen) {
                    maxLen = lines[index];
                }
                line++;
                index += 2;
            }
            int nameX;
            // The icon sits 16 pixels left of the widest line's left edge. If that falls under 8
            // it is pinned at 10.
            if ((nameX = textX - maxLen / 2 - 16 + textOffsetX) < 8) {
                nameX = 10;
            }
            sprites[10].paintFrame(selectedItem, nameX, blockTop + blockHeight / 2, 0);
        }
        // The text slides left by fadeStep2 each frame and stops at offset 0, which also clears
        // the step.
        textOffsetX -= fadeStep2;
        if (textOffsetX <= 0) {
            textOffsetX = 0;
            fadeStep2 = 0;
        }
    }

    private static void openMessage(int index, boolean redraw) {
        pushMenu();
        messageIndex = index;
        pendingRedraw = redraw;
        setScreen(24);
        // A nonzero cameraY2 makes drawPreview rebuild the background image once on its next
        // paint.
        cameraY2 = -1;
    }

    private static void drawPreview(Graphics graphics) {
        // The message is rendered into the background only when cameraY2 is nonzero. Later frames
        // just blit that image.
        if (cameraY2 != 0) {
            cameraY2 = 0;
            screenGraphics.setClip(0, 0, 208, 208);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 208, 208);
            drawBanner(screenGraphics, 69, 70, -847151431, -843467302, 16777215);
            short[] lines = font.wrapText(getDataBlob(messageIndex), 204);
            font.setPalette(0);
            font.lineSpacing = 1;
            font.drawLinesTo(screenGraphics, getDataBlob(messageIndex), lines, 104, 104, 0, -1, 3);
            if (stage2 >= 5) {
                auxSprite.setPalette(0);
                drawFrame(auxSprite, screenGraphics, 69, 104, 180, 3);
            }
        }
        graphics.drawImage(background, 0, 0, 0);
    }

    private static void updateStage() {
        // Stores the record once, on stage 1, and only if openMessage asked for it.
        if (stage2 == 1 && pendingRedraw) {
            pendingRedraw = false;
            storeRecord(true);
        }
        if (stage2 < 5) {
            return;
        }
        // Rebuilds the preview once at stage 5 so the frame drawn from stage 5 on becomes part of
        // the background.
        if (stage2 == 5) {
            cameraY2 = -1;
        }
        // Any key, or more than 60 stages, closes the message.
        if (keyState != 0 || stage2 > 60) {
            cameraY2 = -1;
            popMenu();
        }
    }

    private static void drawSaveSlot(Graphics graphics) {
        if (selectedEntity.attributes[1] >= 0) {
            byte[] data = getDataBlob(selectedEntity.attributes[1]);
            short[] lines = auxSprite.wrapText(data, 178);
            auxSprite.lineSpacing = 3;
            auxSprite.setPalette(4);
            graphics.setColor(16711680);
            // The red rounded rect one pixel larger than the white one leaves a one-pixel border.
            graphics.fillRoundRect(23, 0, 184, 43, 10, 10);
            graphics.setColor(16777215);
            graphics.fillRoundRect(24, 1, 182, 41, 10, 10);
            sprites[10].paintFrameTo(graphics, 75, 24, 21, 0);
            auxSprite.drawLines(data, lines, 115, 20, 0, -1, 3);
            Sprite2.focused.setFrame(1);
        }
    }

    private static void drawPanel(Graphics graphics, int index) {
        fillBlend(graphics, 0, 66, 208, 50, 0xFF0000, 0xF3A616);
        sprites[9].paintFrame(5, 2, 104, 0);
        font.setPalette(0);
        font.drawText(getDataBlob(index), 114, 91, 3);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 66, 208, 1);
        graphics.fillRect(0, 116, 208, 1);
    }

    /**
     * Fills one rectangle in a single colour built from colorFrom's channels, because each
     * channel's step term is multiplied by zero.
     */
    private static void fillBlend(Graphics graphics, int x, int y, int width, int height, int colorFrom, int colorTo) {
        int redFrom = colorFrom >> 16;
        int greenFrom = colorFrom >> 8 & 255;
        int blueFrom = colorFrom & 255;
        int redTo = colorTo >> 16;
        int greenTo = colorTo >> 8 & 255;
        int blueTo = colorTo & 255;
        // Clamps the fill to the 208-pixel screen, e.g. y = 180 and height = 50 give height 28. If
        // y or x is already past 208 the size goes negative and fillRect draws nothing.
        if (y + height > 208) {
            height = 208 - y;
        }
        if (x + width > 208) {
            width = 208 - x;
        }
        graphics.setColor(redFrom + (redTo - redFrom) * 0 / 104, greenFrom + (greenTo - greenFrom) * 0 / 104, blueFrom + (blueTo - blueFrom) * 0 / 104);
        graphics.fillRect(x, y, width, height);
    }

    private static void fillBlendArgb(Graphics graphics, int x, int y, int width, int height, int colorFrom, int colorTo) {
        int alphaFrom = colorFrom >> 24;
        int redFrom = colorFrom >> 16;
        int greenFrom = colorFrom >> 8 & 255;
        int blueFrom = colorFrom & 255;
        int alphaTo = colorTo >> 24;
        int redTo = colorTo >> 16;
        int greenTo = colorTo >> 8 & 255;
        int blueTo = colorTo & 255;
        if (y + height > 208) {
            height = 208 - y;
        }
        if (x + width > 208) {
            width = 208 - x;
        }
        graphics.setColor(alphaFrom + (alphaTo - alphaFrom) * 0 / 104 << 24 | redFrom + (redTo - redFrom) * 0 / 104 << 16 | greenFrom + (greenTo - greenFrom) * 0 / 104 << 8 | blueFrom + (blueTo - blueFrom) * 0 / 104);
        graphics.fillRect(x, y, width, height);
    }

    private static void drawBanner(Graphics graphics, int y, int height, int colorTop, int colorBottom, int lineColor) {
        fillBlendArgb(graphics, 0, y, 208, height, colorTop, colorBottom);
        graphics.setColor(lineColor);
        graphics.fillRect(0, y - 1, 208, 1);
        // The two lines sit just outside the band, one above y and one below y + height.
        graphics.fillRect(0, y + height, 208, 1);
    }

    private static void beginLevel() {
        setPhase(0);
        stopSound();
        // The linked kind 15, variant 33 sound takes priority over the per-level sounds chosen
        // from flags2.
        if (activeActor.linked != null && activeActor.linked.kind == 15 && activeActor.linked.variant == 33) {
            playSoundOnce(24);
        } else if (flags2[levelIndex] == 2) {
            playSoundOnce(18);
        } else if (flags2[levelIndex] == 1) {
            playSoundOnce(20);
        } else {
            playSoundOnce(23);
        }
        refreshSprites();
        if (gameState == 110) {
            // This state finishes the scroll inside this call instead of animating it, and skips
            // updateSlots.
            while (animStep < 16) {
                updateScroll();
            }
            return;
        }
        updateSlots();
    }

    private static void checkLevelEnd() {
        if ((keyState & 0x408000) != 0 || (keyState & 0x4020) != 0) {
            ++lastInputState;
        }
        // Starts the level after the last page is passed, or when a key in the 0x810000 mask is
        // pressed on any page but the last.
        if (lastInputState > textPages[levelIndex].length - 1 || ((keyState & 0x810000) != 0 && lastInputState != textPages[levelIndex].length - 1)) {
            GameCanvas.beginLevel();
        }
    }

    private static void drawPagedText(Graphics graphics) {
        // Slot 0 of each textPages row is the heading, so a row needs at least one more entry to
        // show anything.
        if (textPages[levelIndex].length > 1) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 208, 208);
            if (lastInputState == textPages[levelIndex].length - 1) {
                GameCanvas.paintSoftKeys(graphics, 57, 60);
            } else {
                GameCanvas.paintSoftKeys(graphics, 57, 58);
            }
            font.setPalette(0);
            drawBanner(graphics, 9, 20, -3004672, -181746, 0xFFFFFF);
            font.drawText(GameCanvas.getDataBlob(textPages[levelIndex][0]), 104, 19, 3);
            short[] lines = font.wrapText(GameCanvas.getDataBlob(textPages[levelIndex][lastInputState]), 198);
            font.lineSpacing = 5;
            int textHeight;
            if ((textHeight = font.getLineHeight() * lines[0] + font.lineSpacing * (lines[0] - 1)) > 143) {
                // Text taller than the panel scrolls upward and restarts from the bottom.
                drawBanner(graphics, 34, 153, -847151431, -843467302, 0xFFFFFF);
                graphics.setClip(0, 35, 208, 151);
                // One cycle lasts 141 + textHeight frames, one pixel per frame, then the text
                // restarts at y 169.
                if (slideTimer <= 141 + textHeight) {
                    --slideY;
                    ++slideTimer;
                } else {
                    slideY = 169;
                    slideTimer = 0;
                }
                font.drawLinesTo(graphics, GameCanvas.getDataBlob(textPages[levelIndex][lastInputState]), lines, 104, slideY, 0, -1, 17);
                graphics.setClip(0, 0, 208, 208);
            } else {
                // Centres the banner vertically, e.g. textHeight 100 gives top (208 - 110) / 2 =
                // 49.
                drawBanner(graphics, (208 - textHeight - 10 >> 1) + 0, textHeight + 10, -847151431, -843467302, 0xFFFFFF);
                font.drawLinesTo(graphics, GameCanvas.getDataBlob(textPages[levelIndex][lastInputState]), lines, 104, 104, 0, -1, 3);
            }
        }
    }

    private static void loadHeaderData() {
        byte[] headerData;
        // Map size is stored as two little-endian 16-bit values.
        mapWidth = (short)(((headerData = GameCanvas.readResource(levelIndex + 9))[0] & 0xFF) + ((headerData[1] & 0xFF) << 8));
        mapHeight = (short)((headerData[2] & 0xFF) + ((headerData[3] & 0xFF) << 8));
        System.gc();
        // Header, image and level data live at resource offsets 9, 18 and 27 from the level index.
        imageData = GameCanvas.readResource(levelIndex + 18);
        levelData = readResource(levelIndex + 27);
    }

    private static void resetState() {
        resetFlag = 0;
        frameCount = 0;
        actionCount = 0;
        bankCount = -1;
        elapsed = 0;
        keyState2 = 0;
        altKeyState = 0;
        dragX = 0;
        dragY = 0;
        bonusTimer = 0;
        loadLevelData(levelData);
        resetInputState(4);
        cameraOffsetY2 = 0;
        // The clip band goes back to the full 208-pixel height before the level loads.
        clipHeight = 208;
        activeAction = null;
        selectedEntity = null;
        cameraTimer = 0;
        deferring = false;
        loadLevel(false, false, 0, true);
        handleEvent(112, -1, -1);
    }

    public static void enterScene(int sceneId, int x, int y, int mode) {
        gameMode = levelIndex;
        boolean isKnown = false;
        boolean isListed = false;
        highlightIndex = -1;
        int i = 0;
        while (i < levelIds.length) {
            if (levelIds[i] != sceneId) {
                ++i;
                continue;
            }
            isKnown = true;
            isListed = true;
            // deferredSetup is one past the highest levelIds position reached. highlightIndex is
            // set only when a scene raises it.
            if (deferredSetup < i + 1) {
                deferredSetup = i + 1;
                highlightIndex = i;
            }
            break;
        }
        // The 500 bonus is checked before a listed scene restores health, so it is earned only by
        // arriving at full health.
        if (Sprite2.health == Sprite2.maxHealth) {
            baseBonus = 500;
        } else {
            baseBonus = 0;
        }
        if (isListed) {
            Sprite2.health = Sprite2.maxHealth;
            Sprite2.damage = 0;
            lastU = Sprite2.health;
        }
        storeRecord(true);
        // Scene 1000 leaves levelIndex unchanged, clears the menu stack and goes to screen 100.
        if (sceneId == 1000) {
            editMode = -1;
            resetStack();
            setScreen(100);
            gameOver = false;
            cameraX3 = -1;
            cameraY2 = -1;
            return;
        }
        levelIndex = sceneId;
        // Snaps the camera to the 16-pixel grid in 8.8 fixed point, e.g. x = 37 gives 32 << 8 =
        // 8192. Java division truncates, so -5 becomes 0.
        cameraX2 = x / 16 * 16 << 8;
        cameraY = y / 16 * 16 << 8;
        activeActor.setAction(0);
        activeActor.setDirection(mode);
        loadLevelBitmap();
        if (isKnown) {
            stage2 = -1;
            backRequested = false;
            resetScore();
            setScreen(25);
            state = -1;
            hoverX = 104;
            hoverY = 0;
            hovering = false;
            baseX = 104;
        } else {
            setScreen(10);
        }
        finished2 = true;
        dirty2 = false;
        cameraX3 = -1;
    }

    private static void resetGame() {
        gameMode = -1;
        levelIndex = 0;
        Sprite2.health = Sprite2.maxHealth;
        Sprite2.damage = 0;
        Sprite2.coins = 0;
        Sprite2.keys = 0;
        lastU = Sprite2.health;
        bonusCount = 0;
        for (int i = 0; i < upgradeLevels.length; ++i) {
            GameCanvas.upgradeLevels[i] = 0;
        }
        finished2 = true;
        dirty2 = false;
        GameCanvas.resetCounters();
        GameCanvas.resetWorld();
    }

    private static void resetWorld() {
        cameraX3 = -1;
        cameraY2 = -1;
        focusSprite = activeActor;
        cameraMode = 0;
        cursorX2 = 0;
        cursorY2 = 0;
        banner = 0;
        GameCanvas.loadLevelBitmap();
        highlightIndex = -1;
        GameCanvas.setScreen(10);
        finished = false;
        keyState2 = 0;
        altKeyState = 0;
        dragX = 0;
        dragY = 0;
        bonusTimer = 0;
    }

    public static void setKeyState(int state) {
        // Only the low 8 bits are kept.
        keyState2 = (byte)state;
    }

    public static void setAltKeyState(int state) {
        altKeyState = (byte)state;
    }

    private static void switchLevel(int newLevelIndex) {
        // Pops every open menu, then pushes exactly one, so the new level starts one menu deep.
        while (actionCount2 >= 1) {
            GameCanvas.popMenu();
        }
        GameCanvas.pushMenu();
        gameMode = -1;
        levelIndex = newLevelIndex;
        finished2 = true;
        dirty2 = false;
        Sprite2.health = Sprite2.maxHealth;
        Sprite2.damage = 0;
        lastU = Sprite2.health;
        GameCanvas.resetWorld();
    }

    private static void loadLevelBitmap() {
        // Picks the intro text at random, offset by randomInt(41) from blob 93.
        titleBitmap = GameCanvas.getDataBlob(93 + GameCanvas.randomInt(41));
    }

    private static void drawLevelIntro(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, 208, 208);
        graphics.fillRect(0, 0, 208, 208);
        auxSprite.setPalette(0);
        auxSprite.lineSpacing = 6;
        int textY = 69;
        // With a highlight, a heading joining blob 91 and blob 78 + highlightIndex is drawn, and
        // the title text moves down to y 104.
        if (highlightIndex != -1) {
            byte[] data = concat(getDataBlob(91), getDataBlob(78 + highlightIndex));
            font.setPalette(0);
            font.lineSpacing = 6;
            short[] lines = font.wrapText(data, 200);
            drawBanner(graphics, 5, 48, -3004672, -181746, 0xFFFFFF);
            font.drawLinesTo(graphics, data, lines, 104, 10, 0, -1, 17);
            textY = 104;
        }
        short[] lines;
        int textHeight = (lines = auxSprite.wrapText(titleBitmap, 200))[0] * (auxSprite.getLineHeight() + auxSprite.lineSpacing);
        auxSprite.drawLinesTo(graphics, titleBitmap, lines, 104, textY, 0, -1, 3);
        if (subtitleBitmap != null) {
            short[] subLines = auxSprite.wrapText(subtitleBitmap, 200);
            auxSprite.drawLinesTo(graphics, subtitleBitmap, subLines, 204, textY + textHeight / 2 + 16, 0, -1, 24);
        }
        auxSprite.setPalette(0);
        // Stage 14 means loading is done. The prompt shows for 7 ticks and hides for 7.
        if (stage2 == 14) {
            // Blinking prompt once loading is complete.
            auxSprite.setPalette(animTick % 14 < 7 ? 0 : 1);
            auxSprite.drawText(getDataBlob(69), 104, 176, 3);
        } else {
            drawFrame(auxSprite, graphics, 70, 104, 176, 3);
            // The intro's progress bar runs over 12 stages. The idle screen below uses 6.
            drawProgressBar(graphics, 192, stage2, 12);
        }
    }

    private static void drawIdleScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, 208, 208);
        graphics.fillRect(0, 0, 208, 208);
        GameCanvas.drawFrame(auxSprite, graphics, 70, 104, 104, 3);
        GameCanvas.drawProgressBar(graphics, 138, stage2, 6);
    }

}
