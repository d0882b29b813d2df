import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * dataLength is fixed from this array's length, so while the array is empty isAllowed returns
     * true for every id.
     */
    public static final byte[] excludedIds = new byte[0];
    public static final int dataLength = excludedIds.length;
    public static int halfScreen = 104;
    public static int cameraX3;
    public static int cameraY2;
    public static Sprite[] sprites;
    public static Sprite font;
    public static Sprite auxSprite;
    public static int gameFlags;
    public static String version = "x.x.x";
    private static String versionKey = "MIDlet-Version";
    public static GameCanvas instance;
    public static int state = -1;
    public static int previousState = 0;
    public static Image background;
    public static Graphics screenGraphics;
    public static int animTick;
    public static int stage2;
    /**
     * Entries equal to 61 get 0x20000 OR-ed in during updateStage2 step 1 when Menu.isEnabled() is
     * false. The array is changed in place, so the flag lasts for the life of the class.
     */
    public static int[] codeTable = {60, 1, 131074, 77, 61, 3, 59, 15, 4, 5, 60, 54};
    public static int menuFocus;
    public static byte[] resourceBuffer;
    public static int currentLevel2;
    public static int stageTime;
    public static boolean inBattle;
    public static int previousKeyState;
    public static int fadeStep2;
    public static int ambientLevel;
    public static int lastTime;
    public static int energy;
    public static int health;
    public static long startTime2;
    public static Image splashImage;
    public static boolean autoFlag;
    private static int bytesRead;
    public static int armor;
    public static int loadIndex;
    public static int elapsedTicks;
    public static boolean[] toggles;
    public static int cursorX;
    public static int cursorY;
    public static int cameraOffsetX;
    public static Sprite2 activeAction;
    public static Sprite2 selectedEntity;
    public static Sprite2 eventQueue;
    public static long actionTimeout;
    public static int frameCount2;
    public static Sprite2 activeActor;
    public static Sprite2 camera;
    public static int fillColor;
    public static int arrowY;
    public static int columnCount2;
    public static int cameraOffsetY2;
    public static int clipHeight;
    public static boolean attackPending;
    public static Sprite2[] buildings;
    public static Sprite2[] doorList;
    public static Sprite2[] itemList;
    public static Sprite2 bossSprite;
    public static Sprite2[] effectEntities;
    public static Sprite2 bossA;
    public static Sprite2 bossActor;
    public static Sprite2 keyActor;
    public static Sprite2[] staticSprites;
    public static int staticCount;
    public static short[] levelData2;
    public static boolean musicOn;
    public static int keyState;
    public static byte[][] blockData;
    public static short[][] blockOffsets;
    public static String currentResource;

    private static void stageTransition(Graphics graphics) {
        if (stage2 == -1) {
            stage2 = 0;
        }

        if (inBattle) {
            graphics.setClip(0, 0, 208, 208);
            if ((cameraX3 & 0x40) != 0) {
                renderMap(graphics);
                paintSprites(graphics);
                paintItems(graphics);
                tickAnimations();
                paintHud(graphics);
                // -65 has every bit set except 0x40, so the full battle redraw above is skipped on
                // later frames until something sets that bit again; selectOptions and the menu
                // keys do this by storing -1.
                cameraX3 = -65;
                graphics.setClip(0, 0, 208, 208);
                graphics.setColor(fillColor);
                graphics.fillRect(0, 0, 208, 0);
                graphics.fillRect(0, 208, 208, 0);
                graphics.fillRect(0, 208, 208, 0);
                // Centres the 126-pixel panel in the clip area. With clipHeight 208 this gives top
                // = cameraOffsetY2 + 41, and the title band takes the 32 rows above it.
                int top = cameraOffsetY2 + (clipHeight - 126) / 2;
                drawBanner(graphics, top - 32, 31, -3004672, -181746, 16777215);
                drawBanner(graphics, top, 126, -847151431, -843467302, 16777215);
                font.setFrame(0);
                font.drawBlock(getDataBlob(55), 104, top - 16, 3);
                paintMenuItems(graphics);
                paintScreen(graphics);
            }
        } else {
            // Repaints the cached background only when cameraY2 marks it as changed or on the
            // first stage. The cached image is blitted on every frame.
            if (cameraY2 != 0 || stage2 == 0) {
                clearScreen();
                paintMenuItems(screenGraphics);
                paintScreen(screenGraphics);
                cameraY2 = 0;
            }
            graphics.drawImage(background, 0, 0, 20);
        }

        graphics.setClip(0, 0, 208, 208);
        paintCursor(graphics);
    }

    /**
     * Stores the text ids: time as the message, left for entry 0 and right for entry 1. Setting -1
     * in cameraX3 and cameraY2 sets every dirty bit so the next paint redraws.
     */
    private static void selectOptions(int time, int right, int left) {
        energy = left;
        health = right;
        lastTime = time;
        pushMenu();
        setScreen(5);
        cameraX3 = -1;
        cameraY2 = -1;
    }

    /**
     * Paints only when cameraX3 is non-zero and then zeroes it, so the menu is drawn once per
     * change rather than every frame.
     */
    private static void drawMenu(Graphics g) {
        int height;
        if (attackPending) {
            if (cameraX3 == 0) {
                return;
            }

            g.setClip(0, 0, 208, 208);
            g.drawImage(background, 0, 0, 0);
            Sprite.paintAll(g);
            g.setClip(0, 0, 208, 208);
            height = font.getLineHeight();
            fillBlendArgb(g, 1, 72, 206, 92, -847151431, -843467302);
            byte[] message = getDataBlob(lastTime);
            font.setFrame(0);
            font.lineCount = 1;
            short[] slike = font.decodeLines(message, 208);
            // The message band height is centred on y 72 and w >> 1 is half of it. A band 40 high
            // runs from 52 to 92.
            int w = (font.lineCount + height) * (slike[0] + 2);
            fillBlendArgb(g, 1, 72 - (w >> 1), 206, w, -3004672, -181746);
            g.setColor(-1);
            g.drawLine(1, 72 - (w >> 1), 206, 72 - (w >> 1));
            g.drawLine(1, 72 + (w >> 1), 206, 72 + (w >> 1));
            font.drawLines(message, slike, 104, 72, 0, -1, 3);
            // Row menuFocus covers 110 + 16 * focus to 16 rows lower: 110 to 126 or 126 to 142.
            // The option labels are drawn at 118 and 134, the centres of those rows.
            fillBlendArgb(g, 1, 110 + (menuFocus * 16), 206, 16, -3004672, -181746);
            g.setColor(-1);
            g.drawLine(1, 110 + (menuFocus * 16), 206, 110 + (menuFocus * 16));
            g.drawLine(1, 110 + ((menuFocus + 1) * 16), 206, 110 + ((menuFocus + 1) * 16));
            g.drawLine(0, 72 - (w >> 1), 0, 164);
            g.drawLine(207, 72 - (w >> 1), 207, 164);
            g.drawLine(0, 164, 207, 164);
            auxSprite.drawBlock(getDataBlob(energy), 104, 118, 3);
            auxSprite.drawBlock(getDataBlob(health), 104, 134, 3);
            paintSoftKeys(g, 60, 54);
            cameraX3 = 0;
        } else if (cameraX3 != 0) {
            Sprite.paintAll(g);
            g.setClip(0, 0, 208, 208);
            height = font.getLineHeight();
            g.setColor(0);
            g.fillRect(0, 0, 208, 208);
            byte[] message = getDataBlob(lastTime);
            font.setFrame(0);
            font.lineCount = 1;
            short[] slike = font.decodeLines(message, 208);
            int w = (font.lineCount + height) * (slike[0] + 3);
            fillBlendArgb(g, 0, 52 - (w >> 1), 208, w, -3004672, -181746);
            g.setColor(-1);
            g.drawLine(0, 52 - (w >> 1), 208, 52 - (w >> 1));
            g.drawLine(0, 52 + (w >> 1), 208, 52 + (w >> 1));
            font.drawLines(message, slike, 104, 53, 0, -1, 3);
            // Same layout shifted up: rows start at 104 and 120, and the labels sit at 112 and
            // 128.
            fillBlendArgb(g, 0, 104 + (menuFocus * 16), 208, 16, -3004672, -181746);
            g.setColor(-1);
            g.drawLine(0, 104 + (menuFocus * 16), 208, 104 + (menuFocus * 16));
            g.drawLine(0, 104 + ((menuFocus + 1) * 16), 208, 104 + ((menuFocus + 1) * 16));
            auxSprite.drawBlock(getDataBlob(energy), 104, 112, 3);
            auxSprite.drawBlock(getDataBlob(health), 104, 128, 3);
            paintSoftKeys(g, 60, 54);
            cameraX3 = 0;
        }
    }

    /**
     * Two-entry menu. Both directions wrap between 0 and 1, and confirming passes energy for entry
     * 0 or health for entry 1 to handleAction.
     */
    private static void handleMenuInput() {
        if ((keyState & 0x900) != 0) {
            playSoundOnce(13);
            ++menuFocus;
            if (menuFocus > 1) {
                menuFocus = 0;
            }
            cameraX3 = -1;
            cameraY2 = -1;
        } else if ((keyState & 0x404) != 0) {
            playSoundOnce(13);
            --menuFocus;
            if (menuFocus < 0) {
                menuFocus = 1;
            }
            cameraX3 = -1;
            cameraY2 = -1;
        } else if ((keyState & 0x810000) != 0 || (keyState & 0x4020) != 0) {
            handleAction(menuFocus == 0 ? energy : health);
        }
    }

    /**
     * Runs the loading step chosen by stage2. From step 4 on, armor counts finished steps: 0 after
     * step 4 and 4 after step 8, which fills the bar that drawLoading2 draws with max 4.
     */
    private static void loadStage() {
        switch (stage2) {
            case 0:
                Sprite.reset();
                break;
            case 1:
                try {
                    // When "/g" cannot be loaded, splashImage stays null and drawLoading2 skips
                    // drawing it.
                    splashImage = Image.createImage("/g");
                } catch (Exception e) {
                }
                break;
            case 2:
                try {
                    background = Image.createImage(208, 208);
                    screenGraphics = background.getGraphics();
                    screenGraphics.setClip(0, 0, 208, 208);
                } catch (Exception e) {
                }
                break;
            case 3:
                screenGraphics.setColor(16777215);
                screenGraphics.fillRect(0, 0, 208, 208);
                // The splash is painted into the background buffer once and then released. Later
                // frames show it through background.
                screenGraphics.drawImage(splashImage, 104, 104, 3);
                splashImage = null;
                collectGarbage();
                startTime2 = System.currentTimeMillis();
                break;
            case 4:
                // Sprite2.spriteArray shares this same array. The loaders fill slots 7 to 11, 40,
                // 41, 42 and 45.
                sprites = new Sprite[47];
                Sprite2.spriteArray = sprites;
                armor = 0;
                accessRecordStore(false);
                break;
            case 5:
                ++armor;
                loadPack("/d12", false);
                clearResources();
                break;
            case 6:
                ++armor;
                loadPack("/d1", true);
                sprites[40] = new Sprite();
                font = sprites[40];
                font.load(readResource(0), 0);
                sprites[41] = new Sprite();
                auxSprite = sprites[41];
                auxSprite.load(readResource(1), 0);
                break;
            case 7:
                ++armor;
                levelData2 = new short[181];
                int counter2 = 0;
                byte[] data = readResource(5);
                for (int i = 0; i < levelData2.length; i++) {
                    // Two bytes per entry, low byte first: 0x34 then 0x12 gives 0x1234. The 181
                    // entries consume 362 bytes of resource 5, and values above 32767 come out
                    // negative after the short cast.
                    levelData2[i] = (short) ((data[counter2++] & 0xFF) + ((data[counter2++] & 0xFF) << 8));
                }
                clearResources();
                loadPack("/d2", true);
                break;
            case 8:
                ++armor;
                sprites[42] = new Sprite();
                sprites[42].load(readResource(0), 0);
                if (isAllowed(42)) {
                    sprites[42].setRange(0, 0, -1, -1);
                }
                clearResources();
                break;
            default:
                // Keep the splash screen up for at least three seconds
                long currentTime = System.currentTimeMillis();
                // The currentTime < startTime2 test lets loading finish if the clock moves
                // backwards, where the elapsed check alone would never pass.
                if (currentTime < startTime2 || currentTime - startTime2 > 3000L) {
                    // A negative armor makes drawProgressBar return without drawing, which hides
                    // the bar.
                    armor = -1;
                    loadResource("/s");
                    clearResources();
                    // font and auxSprite share one table, so changing it affects both.
                    font.lookup = buildLookupTable();
                    auxSprite.lookup = font.lookup;
                    setScreen(101);
                }
                break;
        }
    }

    // Inverse table: byte value -> its index in data blob 436, or -1 when absent
    private static byte[] buildLookupTable() {
        byte[] lookup = new byte[256];
        byte[] data = getDataBlob(436);
        int size = data.length;
        for (int i = 0; i < 256; i++) {
            lookup[i] = -1;
        }
        // When a byte value occurs more than once, the later index wins.
        for (int i = 0; i < size; i++) {
            lookup[data[i] & 255] = (byte) i;
        }
        return lookup;
    }

    /**
     * Returns false when the stream cannot be opened or reading throws. Any earlier block is
     * cleared first in either case.
     */
    private static boolean loadResource(String path) {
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

    /**
     * Block layout is a little-endian count N, then N end offsets, then the data. Slot 0 stays 0,
     * so entry i spans offsets[i] up to offsets[i+1], and the data length equals the last offset.
     */
    private static int readResourceBlock(InputStream stream) {
        int len = 0;
        try {
            len = readInt(stream);
            blockOffsets[0] = new short[len + 1];
            for (int i = 1; i < len + 1; i++) {
                blockOffsets[0][i] = (short) readInt(stream);
            }
            blockData[0] = new byte[blockOffsets[0][len]];
            readFully(stream, blockData[0], 0, (blockData[0]).length);
        } catch (Exception ex) {
        }
        // Returns the bytes consumed: the 4-byte count, len 4-byte offsets and the data. With len
        // 2 and a last offset of 25, that is 25 + (3 << 2) = 37.
        return blockData[0].length + (len + 1 << 2);
    }

    // Little-endian 32-bit integer
    private static int readInt(InputStream stream) throws Exception {
        // At end of stream read returns -1, which masks to 0xFF, so a short stream gives 0xFF
        // bytes here rather than an exception.
        return ((readByte(stream) & 255) | ((readByte(stream) & 255) << 8) | ((readByte(stream) & 255) << 16) | ((readByte(stream) & 255) << 24));
    }

    private static int readByte(InputStream stream) throws Exception {
        int result = stream.read();
        if (result >= 0) {
            bytesRead++;
        }
        return result;
    }

    /**
     * Loops because read may return fewer bytes than requested. bytesRead grows by the requested
     * length, not by the count actually read.
     */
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
     * background, and the bar is drawn into it before the blit.
     */
    private static void drawLoading2(Graphics graphics) {
        if (stage2 <= 2) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 208, 208);
            if (splashImage != null) {
                graphics.drawImage(splashImage, 104, 104, 3);
            }
        } else {
            drawProgressBar(screenGraphics, 188, armor, 4);
            graphics.drawImage(background, 0, 0, 20);
        }
    }

    /**
     * armor is incremented on entry to every step so drawIntro's bar, with max 18, tracks
     * progress. Steps 9 to 15 set it negative so the bar is hidden.
     */
    private static void updateStage2() {
        ++armor;
        switch (stage2) {
            case 0:
                Sprite.reset();
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 208, 208);
                break;
            case 1:
                version = ((MIDlet) GloftCHUK.getMidlet()).getAppProperty(versionKey);
                Menu.init(GloftCHUK.getMidlet(), getInstance(), 208, 208);
                for (int i = 0; i < codeTable.length; i++) {
                    if (codeTable[i] == 61 && !Menu.isEnabled()) {
                        codeTable[i] |= 0x20000;
                    }
                }
                loadSounds();
                break;
            case 2:
                auxSprite.init();
                auxSprite.setRange(0, 0, -1, -1);
                auxSprite.setRange(4, 0, -1, -1);
                break;
            case 3:
                loadPack("/a", true);
                sprites[45] = new Sprite();
                sprites[45].load(readResource(0), 0);
                clearResources();
                break;
            case 4:
                loadPack("/d3", true);
                break;
            case 5:
                break;
            case 6:
                clearResources();
                loadPack("/d4", true);
                loadIndex = 7;
                break;
            case 7:
                // Loads one sprite per call, repeating this step until all are done
                if (loadIndex < 12) {
                    sprites[loadIndex] = new Sprite();
                    sprites[loadIndex].load(readResource(loadIndex - 7), 0);
                    ++loadIndex;
                    --stage2;
                } else {
                    clearResources();
                    loadIndex = 7;
                }
                break;
            case 8:
                Sprite2.cellSprite = new Sprite2((byte) 1, new int[]{0}, 9, 0, 0, -1);
                // One sprite per pass over slots 7 to 11, using the same stage2 decrement to
                // repeat.
                if (loadIndex < 12) {
                    Sprite sprite;
                    if ((sprite = sprites[loadIndex]) != null && isAllowed(loadIndex)) {
                        for (int i = 0; i < sprite.frames; i++) {
                            sprite.setRange(i, 0, -1, -1);
                        }
                        sprite.finish();
                    }
                    ++loadIndex;
                    --stage2;
                }
                eventQueue = new Sprite2((byte) 1, new int[]{0}, 10, 0, 0, -1);
                break;
            case 9:
                camera = new Sprite2();
                Sprite2.currentCell = camera;
                sprites[42].setFrame(0);
                sprites[42].paint(screenGraphics, 1, 104, 104, 0);
                font.setFrame(0);
                font.paintData(screenGraphics, getDataBlob(75), 104, 207, 33);
                // -3 hides the bar. Step 11 sets -2 instead, which makes drawIntro blink the
                // prompt.
                armor = -3;
                break;
            case 10:
                armor = -3;
                playSoundOnce(22);
                break;
            case 11:
                // Wait here until a key other than 0x200000 / 0x100000 is pressed
                armor = -2;
                if (keyState != 0 && (keyState & 0x200000) == 0 && (keyState & 0x100000) == 0) {
                    break;
                }
                --stage2;
                break;
            case 12:
            case 13:
            case 14:
                armor = -3;
                sprites[42].setFrame(0);
                sprites[42].paint(screenGraphics, 0, 104, 104, 0);
                font.setFrame(0);
                font.paintData(screenGraphics, getDataBlob(75), 104, 207, 33);
                break;
            case 15:
                armor = -3;
                autoFlag = true;
                loadMenu(codeTable, 1);
                setScreen(2);
                break;
            default:
                break;
        }
    }

    /**
     * Values above max are clamped and negative values draw nothing. The fill is 160 * value / max
     * pixels, so 9 of 18 gives 80. max must be non-zero.
     */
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
        int width;
        if ((width = (160 * value / max)) > 160) {
            width = 160;
        }
        g.setColor(-1);
        g.fillRect(24, y, width, 4);
    }

    private static void drawIntro(Graphics g) {
        if (stage2 < 0) {
            return;
        }
        g.fillRect(0, 0, 208, 208);
        g.drawImage(background, 0, 0, 20);
        drawProgressBar(g, 188, armor, 18);
        // The prompt shows for 5 ticks out of every 10.
        if (armor == -2 && GameCanvas.animTick % 10 < 5) {
            font.setFrame(0);
            drawFrame(font, g, 69, 104, 180, 3);
        }
    }

    private static void drawSplash(Graphics g) {
        g.drawImage(background, 0, 0, 20);
    }

    private static void resetSelection() {
        selectOptions(37, 39, 38);
        musicOn = false;
    }

    private static boolean isAllowed(int id) {
        if (dataLength < 0) {
            return false;
        }
        for (int i = 0; i < dataLength; i++) {
            if (id == excludedIds[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Dispatches on params[2]. Types 1, 2, 3, 5 and 6 finish once elapsedTicks reaches params[3].
     * Types 7 to 10 finish once their actor is null, has kind 0 or has flag 0x40000. Type 4 ends
     * at once. Ending without a target sets a 3000 ms timeout and action 36 on eventQueue.
     */
    public static void updateActiveAction() {
        if (activeAction != null) {
            // Type 0 waits until no kind-102 static sprite with flag 0x1000 overlaps the action,
            // no blocking building remains and no kind-6 door has a non-zero params[0].
            if (activeAction.params[2] == 0) {
                for (int i = 0; i < staticCount; i++) {
                    Sprite2 sprite;
                    if ((sprite = staticSprites[i]) != null && sprite.kind == 102 && (sprite.flags & 0x1000) != 0 && Sprite2.overlaps(activeAction.getRect(), sprite.getRect())) {
                        return;
                    }
                }
                if (hasBlockingEntity()) {
                    return;
                }
                for (int i = 0; i < doorList.length; i++) {
                    Sprite2 sprite;
                    if ((sprite = doorList[i]) != null && sprite.kind == 6 && sprite.params[0] != 0) {
                        return;
                    }
                }
                stopAction();
                // Read the target before activeAction is cleared. Clearing it before triggerEvent
                // means any action the event installs is not overwritten afterwards.
                final int target = activeAction.params[5];
                activeAction = null;
                if (target != -1) {
                    triggerEvent(target);
                } else {
                    actionTimeout = 3000L;
                    eventQueue.setAction(36);
                }
            } else if (activeAction.params[2] == 1) {
                if (elapsedTicks >= activeAction.params[3]) {
                    stopAction();
                    clearActiveAction();
                }
            } else if (activeAction.params[2] == 2) {
                if (elapsedTicks >= activeAction.params[3]) {
                    selectedEntity = null;
                    actionTimeout = 3000L;
                    eventQueue.setAction(36);
                    stopAction();
                    activeAction = null;
                }
            } else if (activeAction.params[2] == 3 || activeAction.params[2] == 6) {
                if (elapsedTicks >= activeAction.params[3]) {
                    for (int j = 0; j < itemList.length; j++) {
                        Sprite2 sprite;
                        if ((sprite = itemList[j]) != null && sprite.kind == 16) {
                            sprite.kind = 0;
                            sprite.open = false;
                        }
                    }
                    stopAction();
                    activeAction = null;
                    actionTimeout = 3000L;
                    eventQueue.setAction(36);
                    selectedEntity = null;
                    activeActor.reset(0);
                }
            } else if (activeAction.params[2] == 5) {
                if (elapsedTicks >= activeAction.params[3]) {
                    stopAction();
                    activeAction = null;
                    actionTimeout = 3000L;
                    eventQueue.setAction(36);
                    selectedEntity = null;
                    activeActor.reset(0);
                    for (int j = 0; j < effectEntities.length; j++) {
                        Sprite2 sprite;
                        if ((sprite = effectEntities[j]) != null && sprite.kind == 23) {
                            sprite.kind = 0;
                        }
                    }
                }
            } else if (activeAction.params[2] == 4) {
                stopAction();
                selectedEntity = null;
                activeAction = null;
            } else if (activeAction.params[2] == 7) {
                if (bossA != null && bossA.kind != 0 && (bossA.flags & 0x40000) == 0) {
                    return;
                }
                stopAction();
                activeAction = null;
                actionTimeout = 3000L;
                eventQueue.setAction(36);
            } else if (activeAction.params[2] == 8) {
                if (bossActor != null && bossActor.kind != 0 && (bossActor.flags & 0x40000) == 0) {
                    return;
                }
                stopAction();
                final int target = activeAction.params[5];
                activeAction = null;
                for (int j = 0; j < buildings.length; j++) {
                    Sprite2 sprite;
                    if ((sprite = buildings[j]) != null && sprite.kind == 3) {
                        sprite.kind = 0;
                    }
                }
                if (target != -1) {
                    triggerEvent(target);
                } else {
                    actionTimeout = 3000L;
                    eventQueue.setAction(36);
                }
            } else if (activeAction.params[2] == 9) {
                if (bossSprite != null && bossSprite.kind != 0 && (bossSprite.flags & 0x40000) == 0) {
                    return;
                }
                stopAction();
                activeAction = null;
                actionTimeout = 3000L;
                eventQueue.setAction(36);
            } else if (activeAction.params[2] == 10) {
                if (keyActor != null && keyActor.kind != 0 && (keyActor.flags & 0x40000) == 0) {
                    return;
                }
                stopAction();
                activeAction = null;
                actionTimeout = 3000L;
                eventQueue.setAction(36);
            }
        }
    }

    /**
     * Also removes every kind-6 door with a non-zero params[0] by setting its kind to 0.
     */
    private static void clearActiveAction() {
        activeAction = null;
        actionTimeout = 3000L;
        eventQueue.setAction(36);
        selectedEntity = null;
        for (int i = 0; i < doorList.length; i++) {
            Sprite2 sprite;
            if ((sprite = doorList[i]) != null && sprite.kind == 6 && sprite.params[0] != 0) {
                sprite.kind = 0;
            }
        }
    }

    /**
     * A building blocks when it has kind 3, neither flag 0x40000 nor 0x80000, and a params[0]
     * outside 3, 4, 19, 20 and 21.
     */
    public static boolean hasBlockingEntity() {
        for (int i = 0; i < buildings.length; i++) {
            Sprite2 sprite;
            if ((sprite = buildings[i]) != null && (sprite.flags & 0x40000) == 0 && (sprite.flags & 0x80000) == 0 && sprite.kind == 3) {
                if (sprite.params[0] != 19 && sprite.params[0] != 20 && sprite.params[0] != 3 && sprite.params[0] != 21 && sprite.params[0] != 4) {
                    return true;
                }
            }
        }
        return false;
    }

}
