import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    public static int gameMode;
    public static int gameSubMode;
    public static int gameStep;
    private static String recordStoreName = "Chuk";
    public static int frameTime = 0;
    public static Image bufferImage;
    public static Graphics mainGraphics;
    public static Graphics bufferGraphics;
    public static int[] startupValues = {60, 1, 131074, 77, 61, 3, 59, 15, 4, 5, 60, 54};
    public static int[] digitValues = new int[]{77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 53, 54};
    public static int[] tuningValues = new int[]{60, 30, 40, 7, 9, 15, 0, 5, 53, 54};
    public static int[] tempValues;
    public static int[] tempOffsets;
    public static byte[] byteBuffer;
    public static byte modeByte;
    public static int itemCount;
    public static int[][] grid;
    public static boolean activeFlag;
    public static boolean savedOption;
    public static short[] shortTable;
    public static boolean[] boolFlags;
    public static short[] progressData;
    public static int currentLevel;
    public static int currentWorld;
    public static int levelIndex;
    public static int mapX;
    public static int mapY;
    public static int mapWidth;
    public static int mapHeight;
    public static int tileX;
    public static int tileY;
    public static int tileCols;
    public static int tileRows;
    public static int cursorX;
    public static int cursorY;
    public static int timerValue;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static final int[] levelTypes;
    public static final int[][] levelData;
    public static byte[] levelFlags;
    public static Sprite2[] activeSprites;
    public static int activeSpriteCount;
    public static Sprite2[] staticSprites;
    public static int staticSpriteCount;
    public static int saveExtraSize;
    public static boolean loadFinished;
    public static byte[] slotData;
    public static byte savedSlot;
    public static int[] cloudX;
    public static int[] cloudY;
    public static int[] cloudSpeed;
    public static int[] dropX;
    public static int[] dropY;
    public static int weatherLevel;
    public static int weatherTarget;
    public static int weatherTimer;
    public static int thunderCountdown;
    public static int weatherDrawThreshold;
    public static int thunderIntervalSeconds;
    public static Random random;
    public static int[] visitedKeys;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static int currentSound;
    public static byte[][] soundData;
    public static int[] soundTypes;
    public static Player player;
    public static long lastVibrationTime;
    public static byte[] soundPriorities;
    public static String[] mimeTypes;
    public static final byte[] soundSignatures;
    public static boolean skipSoundLoading;
    public static int inputBlockFrames;
    public static int keysHeld;
    public static int keysPressed;
    public static int keysPrevious;
    public static int keyHoldFrames;
    public static int doubleTapTimer;
    public static int doubleTapKey;
    public static boolean doubleTapped;
    private static int pendingPressed;
    private static int pendingReleased;
    public static int[] keyHistory;
    public static int keyHistoryIndex;
    public static int keyHistoryCount;
    public static byte[][] textData;
    public static short[][] textOffsets;
    public static long sessionStart;
    public static long playStartTime;
    public static int playTime;
    public static int currentPlayTime;
    public static boolean unlockFlag;
    public static int statCounter;
    public static int statCounterLive;
    public static short statCoins;
    public static short statEnemies;
    public static short statDeaths;
    public static short statJumps;
    public static short statItems;
    public static short statSecrets;
    public static short statBonus;
    public static short liveCoins;
    public static short liveEnemies;
    public static short liveDeaths;
    public static short liveJumps;
    public static short liveItems;
    public static short liveBonus;

    // Little-endian 32-bit read
    public static int readInt(byte[] bArr, int offset) {
        // For example, bytes 01 02 00 00 give 513.
        return (bArr[offset++] & 0xFF) | ((bArr[offset++] & 0xFF) << 8) | ((bArr[offset++] & 0xFF) << 16) | (((bArr[offset] & 0xFF)) << 24);
    }

    // Reads a block prefixed with its 16-bit length; an empty block gives null
    private static byte[] readBytes(byte[] bArr, int offset) {
        // The caller must advance its cursor by 2 plus the returned length.
        short length = readShort(bArr, offset);
        if (length == 0) {
            return null;
        }
        byte[] data = new byte[length];
        System.arraycopy(bArr, offset + 2, data, 0, length);
        return data;
    }

    private static void syncSettings(boolean save) {
        syncRecordStore(save);
    }

    private static void syncRecordStore(boolean save) {
        RecordStore rs = null;
        try {
            RecordEnumeration re = (rs = RecordStore.openRecordStore(recordStoreName, true))
                    .enumerateRecords(null, null, false);
            if (save) {
                // The 256 covers the 128 progress shorts and the 1 covers the slot byte.
                // saveExtraSize must supply the other 30 bytes of fixed fields plus one byte per
                // levelData entry, or a write runs past the array, the exception is swallowed and
                // the stored record stays as it was.
                int size = saveExtraSize + 256 + 1;
                if (savedSlot != -1) {
                    size += 2;
                    if (slotData != null) {
                        size += slotData.length;
                    }
                }
                byte[] data = new byte[size];
                int num = 0;
                // Format version. Loading parses only a record whose first byte is 2.
                data[num++] = 2;
                data[num++] = (byte) (vibrationEnabled ? 1 : 0);
                // These are stored as single signed bytes, so each value must lie in -128..127 to
                // read back unchanged.
                data[num++] = (byte) currentWorld;
                data[num++] = (byte) currentLevel;
                data[num++] = (byte) Sprite2.savedProgress;
                data[num++] = (byte) Sprite2.savedCheckpoint;
                data[num++] = (byte) (savedOption ? 1 : 0);
                for (int i = 0; i < 128; i++) {
                    num = writeShort(data, num, progressData[i]);
                }
                data[num++] = savedSlot;
                if (savedSlot != -1) {
                    num = writeBytes(data, num, slotData);
                }
                data[num++] = (byte) (unlockFlag ? 1 : 0);
                num = writeInt(data, num, statCounterLive);
                num = writeInt(data, num, currentPlayTime);
                num = writeShort(data, num, liveCoins);
                num = writeShort(data, num, liveEnemies);
                num = writeShort(data, num, liveDeaths);
                num = writeShort(data, num, liveJumps);
                num = writeShort(data, num, liveItems);
                num = writeShort(data, num, statSecrets);
                num = writeShort(data, num, liveBonus);
                for (int i2 = 0; i2 < levelData.length; i2++) {
                    data[num++] = levelFlags[i2];
                }
                // Only the first record of the store is ever used, and later saves overwrite it in
                // place.
                if (re.hasNextElement()) {
                    rs.setRecord(re.nextRecordId(), data, 0, data.length);
                } else {
                    rs.addRecord(data, 0, data.length);
                }
            } else {
                loadFinished = true;
                if (re.hasNextElement()) {
                    // Cleared while parsing, so a short or corrupt record that throws out of the
                    // parse leaves loadFinished false. An empty store or an unknown version leaves
                    // it true.
                    loadFinished = false;
                    byte[] data = rs.getRecord(re.nextRecordId());
                    int num = 0;
                    num++;
                    if (data[0] == 2) {
                        num++;
                        vibrationEnabled = data[1] == 1;
                        num++;
                        currentWorld = data[2];
                        num++;
                        currentLevel = data[3];
                        num++;
                        Sprite2.savedProgress = data[4];
                        num++;
                        Sprite2.savedCheckpoint = data[5];
                        num++;
                        savedOption = data[6] == 1;
                        for (int i2 = 0; i2 < 128; i2++) {
                            progressData[i2] = readShort(data, num);
                            num += 2;
                        }
                        savedSlot = data[num++];
                        if (savedSlot != -1) {
                            // Read only when a slot byte other than -1 was saved, matching the
                            // save side. A zero-length block reads back as null, and the cursor
                            // still moves past its 2-byte length.
                            slotData = readBytes(data, num);
                            num += 2 + (slotData != null ? slotData.length : 0);
                        }
                        unlockFlag = data[num++] == 1;
                        // Loaded totals go into the stat fields while saving writes the live ones.
                        // The exception is statSecrets, which is written and read under the same
                        // name.
                        statCounter = readInt(data, num);
                        num += 4;
                        playTime = readInt(data, num);
                        num += 4;
                        statCoins = readShort(data, num);
                        num += 2;
                        statEnemies = readShort(data, num);
                        num += 2;
                        statDeaths = readShort(data, num);
                        num += 2;
                        statJumps = readShort(data, num);
                        num += 2;
                        statItems = readShort(data, num);
                        num += 2;
                        statSecrets = readShort(data, num);
                        num += 2;
                        statBonus = readShort(data, num);
                        num += 2;
                        applyLoadedStats();
                        sessionStart = System.currentTimeMillis();
                        // Backdates the start so elapsed time resumes from the stored total. With
                        // playTime 90000 ms the clock runs as if play began 90 seconds ago.
                        playStartTime = sessionStart - playTime;
                        for (int i3 = 0; i3 < levelData.length; i3++) {
                            levelFlags[i3] = data[num++];
                        }
                    }
                    loadFinished = true;
                }
            }
            re.destroy();
        } catch (Exception exception) {
        }
        // Closing has its own try so the store is closed even after the read or write failed.
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * statCounter and unlockFlag are left as they are.
     */
    private static void resetStats() {
        playTime = 0;
        statCoins = 0;
        statEnemies = 0;
        statDeaths = 0;
        statJumps = 0;
        statItems = 0;
        statSecrets = 0;
        statBonus = 0;
    }

    // First pass measures the size, second pass writes the data
    private static byte[] serializeSprites() {
        int dataSize = 0;
        // Scratch target for the measuring pass. Each sprite is written at offset 0, so every
        // sprite's serialized form must fit in 256 bytes.
        byte[] data = new byte[256];
        for (int i2 = 0; i2 < activeSpriteCount; i2++) {
            dataSize += activeSprites[i2].serialize(data, 0);
        }
        for (int i3 = 0; i3 < staticSpriteCount; i3++) {
            dataSize += staticSprites[i3].serialize(data, 0);
        }
        // With no sprites this is an empty array, not null.
        byte[] buffer = new byte[dataSize];
        int num = 0;
        for (int i4 = 0; i4 < activeSpriteCount; i4++) {
            num += activeSprites[i4].serialize(buffer, num);
        }
        for (int i5 = 0; i5 < staticSpriteCount; i5++) {
            num += staticSprites[i5].serialize(buffer, num);
        }
        return buffer;
    }

    /**
     * Each entry is a 2-byte id, a type byte, then sprite data. deserialize must return the bytes
     * it consumed so the cursor lands on the next entry.
     */
    private static void restoreSprites(byte[] dataObjectList) {
        // Null leaves every sprite state untouched. An empty array instead resets all active
        // sprites except the player and pinned one to state 0.
        if (dataObjectList == null) {
            return;
        }
        int i2 = 0;
        // Negate the state of every sprite; those found in the data are negated back
        for (int spriteId = 0; spriteId < activeSpriteCount; spriteId++) {
            // The player and pinned sprite keep their state whether or not they appear in the
            // data.
            if (!(activeSprites[spriteId] == Sprite2.playerSprite || activeSprites[spriteId] == Sprite2.pinnedSprite)) {
                activeSprites[spriteId].state = (byte) (-activeSprites[spriteId].state);
            }
        }
        while (i2 < dataObjectList.length) {
            short objectId = readShort(dataObjectList, i2);
            i2 += 2;
            byte objectType = dataObjectList[i2++];
            boolean flag = false;
            int spriteId2 = 0;
            while (true) {
                if (spriteId2 >= activeSpriteCount) {
                    break;
                }
                Sprite2 o = activeSprites[spriteId2];
                if (o.id == objectId) {
                    o.state = (byte) (-o.state);
                    i2 += o.deserialize(dataObjectList, i2);
                    flag = true;
                    break;
                }
                spriteId2++;
            }
            if (!flag) {
                int spriteId3 = 0;
                while (true) {
                    if (spriteId3 >= staticSpriteCount) {
                        break;
                    }
                    // Static sprites are never negated, so a match here only reloads their data.
                    Sprite2 o = staticSprites[spriteId3];
                    if (o.id == objectId) {
                        i2 += o.deserialize(dataObjectList, i2);
                        flag = true;
                        break;
                    }
                    spriteId3++;
                }
            }
            if (!flag) {
                // An id with no live sprite still has its bytes consumed by a throwaway sprite,
                // which keeps later entries aligned.
                Sprite2 o = new Sprite2(objectType, new int[22], (levelTypes[levelIndex] == 2) ? 4 : 0, 0, 0, -1);
                i2 += o.deserialize(dataObjectList, i2);
            }
        }
        // Any active sprite still negative was absent from the data and is reset to state 0.
        for (int spriteId = 0; spriteId < activeSpriteCount; spriteId++) {
            if (activeSprites[spriteId].state < 0 && activeSprites[spriteId] != Sprite2.playerSprite && activeSprites[spriteId] != Sprite2.pinnedSprite) {
                activeSprites[spriteId].state = 0;
            }
        }
    }

    private static void initWeather() {
        cloudX = new int[10];
        cloudY = new int[10];
        cloudSpeed = new int[10];
        dropX = new int[50];
        dropY = new int[50];
        weatherTarget = 64;
        for (int i2 = 0; i2 < 10; i2++) {
            cloudX[i2] = -viewWidth;
            cloudY[i2] = -viewHeight;
            // 0 or 1.
            cloudSpeed[i2] = randomInt(2);
        }
        for (int i3 = 0; i3 < 50; i3++) {
            // Spread over twice the view width because drops drift left as they fall.
            dropX[i3] = viewX + randomInt(viewWidth << 1);
            dropY[i3] = viewY + randomInt(viewHeight);
        }
        weatherTimer = 0;
        thunderCountdown = 6;
    }

    /**
     * With false only the target drops, so the weather fades out 4 per update. True clears it at
     * once and frees the arrays.
     */
    private static void stopWeather(boolean z) {
        weatherTarget = 0;
        if (z) {
            weatherLevel = 0;
            cloudX = null;
            cloudY = null;
            cloudSpeed = null;
            dropX = null;
            dropY = null;
        }
    }

    private static void updateWeather() {
        // Runs only while weather is present and not fading out, so a zero target is never raised
        // back by the storm setting.
        if (weatherLevel != 0 && weatherTarget != 0) {
            if (Sprite2.stormMode) {
                weatherTarget = 128;
                weatherDrawThreshold = 96;
                thunderIntervalSeconds = 6;
            } else {
                weatherTarget = 64;
                weatherDrawThreshold = 48;
                thunderIntervalSeconds = 10;
            }
        }
        weatherTimer += frameTime;
        if (weatherLevel < weatherTarget) {
            // Moves 4 per update. Reaching 64 from 0 takes 16 updates, and reaching 128 takes 32.
            weatherLevel += 4;
            if (weatherLevel > weatherTarget) {
                weatherLevel = weatherTarget;
            }
        }
        if (weatherLevel > weatherTarget) {
            weatherLevel -= 4;
            if (weatherLevel < weatherTarget) {
                weatherLevel = weatherTarget;
            }
            // Reaching zero frees the arrays, and the return below keeps drawWeather from touching
            // them.
            if (weatherLevel == 0) {
                stopWeather(true);
            }
        }
        if (weatherLevel == 0) {
            return;
        }
        // The comparison uses whole seconds, so with an interval of 10 the countdown starts once
        // the timer reaches 11000 ms.
        if (weatherTimer / 1000 > thunderIntervalSeconds) {
            // Decrements once per update from then on, and thunder sounds at 5. The first cycle
            // starts at 6 and sounds on its first step. The restart at 8 puts three updates before
            // the next sound.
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
        int snowW;
        int snowH;
        if (Sprite2.stormMode) {
            snowW = 9;
            snowH = 7;
        } else {
            snowW = 7;
            snowH = 5;
        }
        // Below three quarters of the target nothing is drawn, and the drops do not move either.
        if (weatherLevel < weatherDrawThreshold) {
            return;
        }
        bufferGraphics.setClip(viewX, viewY, viewWidth, viewHeight);
        bufferGraphics.setColor(9408399);
        for (int i2 = 0; i2 < 25; i2++) {
            bufferGraphics.drawLine(dropX[i2], dropY[i2], dropX[i2] - 1, dropY[i2] + 3);
        }
        bufferGraphics.setColor(7500402);
        for (int i3 = 0; i3 < 25; i3++) {
            bufferGraphics.drawLine(dropX[i3] - 1, dropY[i3] + 3, dropX[i3] - snowW, dropY[i3] + snowH);
        }
        bufferGraphics.setColor(11119017);
        for (int i5 = 25; i5 < 50; i5++) {
            bufferGraphics.drawLine(dropX[i5], dropY[i5], dropX[i5] - snowW, dropY[i5] + snowH);
        }
        bufferGraphics.setColor(9868950);
        for (int i7 = 25; i7 < 50; i7++) {
            bufferGraphics.drawLine(dropX[i7] - snowW, dropY[i7] + snowH, dropX[i7] - (snowW << 1), dropY[i7] + (snowH << 1));
        }
        // Drops drift 5 px left and 18 px down per drawn frame. Once they pass the left edge or
        // the bottom, they respawn up to 16 px above the view top.
        for (int i8 = 0; i8 < 50; i8++) {
            dropX[i8] = dropX[i8] - 5;
            dropY[i8] = dropY[i8] + 18;
            if (dropX[i8] < 0 || dropY[i8] > viewY + viewHeight) {
                dropX[i8] = viewX + randomInt(viewWidth << 1);
                dropY[i8] = viewY + randomInt(16) - 16;
            }
        }
        // Restores the clip to the full 208 by 208 buffer.
        bufferGraphics.setClip(0, 0, 208, 208);
    }

    public static final int randomInt(int i) {
        // A bound of 0 is treated as 1, so the result is 0.
        if (i == 0) {
            i = 1;
        }
        return Math.abs(random.nextInt()) % i;
    }

    // Integer square root, bit by bit; never returns 0
    public static long isqrt(long value) {
        // Handles inputs below 2^32, with a result of at most 65535. For example, 17 gives 4, and
        // 0 or any negative input gives 1.
        long result = 0L;
        long a = 32768L;
        long i = 15L;
        do {
            long b = ((result << 1) + a) << (int) i;
            i--;
            if (value >= b) {
                result += a;
                value -= b;
            }
        } while ((a >>= 1) != 0);
        if (result != 0L) {
            return result;
        }
        return 1L;
    }

    private static void clearVisited() {
        visitedKeys = new int[100];
        for (int i = 0; i < visitedKeys.length; i++) {
            visitedKeys[i] = -1;
        }
    }

    // Stores the pair packed as (i << 16 | j) unless it is already present
    private static void addVisited(int i, int j) {
        for (int i2 = 0; i2 < visitedKeys.length; i2++) {
            // Slots fill from the front and the scan stops at the first -1, so once all 100 are
            // taken new pairs are dropped. The pair (-1, -1) packs to -1, the empty marker, and is
            // never kept.
            if (visitedKeys[i2] == ((i << 16) & -65536) + (j & 65535)) {
                return;
            }
            if (visitedKeys[i2] == -1) {
                visitedKeys[i2] = ((i << 16) & -65536) + (j & 65535);
                return;
            }
        }
    }

    private static void loadSounds() {
        if (skipSoundLoading) {
            return;
        }
        soundPriorities = new byte[32];
        openArchive("/snd", true);
        soundData = new byte[32][];
        soundTypes = new int[32];
        for (int i = 0; i < 32; i++) {
            // Pairs of sound index and priority. If an index appears twice, the later pair wins.
            for (int j = 0; j < soundPriorityPairs.length; j += 2) {
                if (soundPriorityPairs[j] == i) {
                    soundPriorities[i] = soundPriorityPairs[j + 1];
                }
            }
            try {
                // A failed load leaves soundData null at that index, and playSoundLoop skips such
                // entries.
                byte[] data = loadResource(i);
                int type = detectSoundType(data);
                soundData[i] = data;
                soundTypes[i] = type;
            } catch (Exception e) {
            }
            System.gc();
        }
        finishSoundLoading();
    }

    // Index of the signature matching the first byte, or -1
    private static int detectSoundType(byte[] bArr) {
        if (bArr == null || bArr.length < 4) {
            return -1;
        }
        int myType = -1;
        byte signType = bArr[0];
        for (int i = 0; i < soundSignatures.length; i++) {
            if (signType == soundSignatures[i]) {
                // There is no break, so the last matching signature wins.
                myType = i;
            }
        }
        return myType;
    }

    private static Player createPlayer(byte[] bArr, int currentSoundType) {
        if (currentSoundType == -1) {
            return null;
        }
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(bArr), mimeTypes[currentSoundType]);
            if (player == null) {
                return null;
            }
            // Realizing and prefetching here moves resource allocation out of start(). Any failure
            // gives null.
            player.realize();
            player.prefetch();
            return player;
        } catch (Exception ex) {
            return null;
        }
    }

    private static boolean isPlaying() {
        if (player != null) {
            try {
                // 400 is Player.STARTED.
                if (player.getState() == 400) {
                    return true;
                }
                return false;
            } catch (Exception ex) {
                return false;
            }
        }
        return false;
    }

    private static void preparePlayer(int index) {
        player = createPlayer(soundData[index], soundTypes[index]);
    }

    public static void playSound(int index) {
        playSoundLoop(index, 1);
    }

    // -2 requests a vibration; otherwise a lower-priority sound does not interrupt the current one
    public static void playSoundLoop(int level, int loopCount) {
        if (level == -2) {
            // Vibration is skipped while a sound plays and is limited to one 500 ms pulse per
            // second.
            if (isPlaying()) {
                return;
            }
            if (vibrationEnabled && System.currentTimeMillis() - lastVibrationTime > 1000) {
                Display.getDisplay(GloftCHUK.getInstance()).vibrate(500);
                lastVibrationTime = System.currentTimeMillis();
            }
            return;
        }
        if (!soundEnabled || level < 0 || level >= 32) {
            return;
        }
        // A sound that is already playing is not restarted.
        if (!isPlaying() || level != currentSound) {
            if (currentSound != -1) {
                // A playing sound is replaced only when the new one's priority value is strictly
                // smaller. Equal values never interrupt.
                if (isPlaying() && soundPriorities[currentSound] <= soundPriorities[level]) {
                    return;
                }
            }
            // A missing clip leaves whatever is playing alone.
            if (soundData[level] != null && soundTypes[level] != -1) {
                haltSound();
                preparePlayer(level);
                try {
                    // If the player could not be created this throws, and currentSound is reset to
                    // -1.
                    player.setLoopCount(loopCount);
                    player.start();
                    currentSound = level;
                } catch (Exception exception) {
                    currentSound = -1;
                }
            }
        }
    }

    public static void stopSound() {
        haltSound();
    }

    public static void stopSoundIfCurrent(int i) {
        if (i != currentSound) {
            return;
        }
        haltSound();
    }

    private static void haltSound() {
        releasePlayer();
    }

    private static void releasePlayer() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
            player.close();
        } catch (Exception e) {
        }
        // Reset even when stop or close threw.
        currentSound = -1;
        player = null;
        System.gc();
    }

    /**
     * blockFrames counts down by one per update, and presses and repeats are ignored until it
     * reaches 0. The -1 timer lets the next press open a fresh double-tap window.
     */
    public static void resetInput(int blockFrames) {
        inputBlockFrames = blockFrames;
        keysHeld = 0;
        keysPressed = 0;
        keysPrevious = 0;
        pendingPressed = 0;
        pendingReleased = 0;
        keyHistoryIndex = 0;
        keyHistoryCount = 0;
        doubleTapTimer = -1;
        doubleTapped = false;
    }

    public final void keyPressed(int keyCode) {
        if (inputBlockFrames > 0) {
            return;
        }
        int keyBit = mapKey(keyCode);
        pendingPressed |= keyBit;
        keyHistory[keyHistoryIndex] = keyBit;
        // A 32-entry ring. The count stops at 32 while the oldest entries are overwritten.
        keyHistoryIndex = keyHistoryIndex + 1 & 0x1f;
        if (keyHistoryCount < 32) {
            keyHistoryCount++;
        }
    }

    public final void keyRepeated(int keyCode) {
        if (inputBlockFrames > 0) {
            return;
        }
        // Repeats set pressed bits but are not logged in the key history.
        pendingPressed |= mapKey(keyCode);
    }

    public final void keyReleased(int keyCode) {
        // Not gated by inputBlockFrames, so a release during a block still clears the held key.
        pendingReleased |= mapKey(keyCode);
        keyHoldFrames = 0;
    }

    // Maps a key code to its bit in the key mask
    private static int mapKey(int keyCode) {
        // Negative device codes fold onto positive ones, so -1 maps like 1. Codes 48 to 57 are the
        // digit keys, 35 is '#' and 42 is '*'. Unknown codes give 0, which keyPressed still logs
        // in the history.
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        switch (keyCode) {
            case -11:
                return 4194304;
            case -8:
                return 8388608;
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
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            case 255:
                return 131072;
            default:
                return 0;
        }
    }

    private static void updateInput() {
        if (inputBlockFrames > 0) {
            inputBlockFrames--;
        }
        // Releases apply before presses, so a key pressed and released within one frame still
        // counts as held for this frame. Its release stays pending and takes effect on the next
        // update.
        keysHeld &= ~pendingReleased;
        keysHeld |= pendingPressed;
        pendingReleased &= pendingPressed;
        pendingPressed = 0;
        keysPressed = keysHeld & ~keysPrevious;
        keysPrevious = keysHeld;
        if (keysHeld != 0) {
            // Counts frames with any key down. keyReleased resets it.
            keyHoldFrames++;
        }
        // Same key pressed again within 6 frames counts as a double tap
        if (doubleTapTimer >= 0) {
            doubleTapTimer--;
            // The whole new-press mask must equal the first one, so two keys pressed together only
            // match the same pair. doubleTapped stays set until the timer runs out.
            if (keysPressed == doubleTapKey) {
                doubleTapped = true;
                return;
            }
        } else {
            doubleTapped = false;
            if (keysPressed != 0) {
                doubleTapTimer = 6;
                doubleTapKey = keysPressed;
            }
        }
    }

    /**
     * A null side counts as empty, so two nulls give a zero-length array.
     */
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

    private static byte[] concatString(byte[] bArr, String str) {
        return concat(bArr, str.getBytes());
    }

    // Text entry by index; a single space when unavailable
    public static byte[] getText(int offset) {
        // Entry n spans from offset n to offset n+1, so the table holds one more offset than there
        // are entries.
        if (textData[0] == null || offset < 0 || offset >= textOffsets[0].length) {
            byte[] bArr = new byte[1];
            bArr[0] = 32;
            return bArr;
        }
        short start = textOffsets[0][offset];
        int len = textOffsets[0][offset + 1] - textOffsets[0][offset];
        // An empty entry gives null rather than the space.
        if (len == 0) {
            return null;
        }
        byte[] bArr2 = new byte[len];
        System.arraycopy(textData[0], start, bArr2, 0, len);
        return bArr2;
    }
}
