import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    public static int screenWidth;
    public static int screenHeight;
    public static GameMidlet midlet;
    private static long lastFrameTime = 0L;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static int keyStates;
    public static int keysPressed;
    public static int keysReleased;

    public static boolean inBattle;
    public static boolean hardModeFlag;
    public static int menuSelection;
    public static int menuTop;
  
    public static int actionCount;
    public static int cellCount;
    public static short cellIds[];
    public static byte cellSizes[];
    public static int listBottom;// plus total
    public static short objectOffsets[]; // add 1 to size to hold last offsets
    public static byte palette[];
    public static boolean flags[];
    /**
     * Per-object script tick counter.
     */
    public static int flagsTable[];
    public static byte objectMap[];
    public static byte objectFlags[];
    /**
     * Start of the entry last run, -1 until one runs.
     */
    public static int lastScriptPos[];
    /**
     * Read position of each object's next script entry, -1 once its script has ended.
     */
    public static int frameTable[];
    /**
     * End of each object's script data.
     */
    public static int offsets[];
    /**
     * Per-tick x step in 1/256 pixels; counts holds the y step.
     */
    public static int moveDx[];
    public static int counts[];
    public static Sprite2 items[];
    public static Sprite2 objectShapes[];
    public static int groupCount;
    public static int cameraX;
    public static boolean hasHero;
    public static Sprite2 followTarget;
    public static int cursorX;
    public static int cursorY;
    public static short levelStars[];
    public static Sprite2 previousHero;
    public static int animStep;
    public static boolean dirty;
    public static Sprite2 activeAction;
    public static Sprite2 focusSprite;
    public static int gameState;
    public static int deferredSetup;
    public static int levelIndex;
    public static Sprite2 activeActor;
    public static Sprite2 camera;
    public static int cameraTimer;
    public static int cameraOffsetY2; 
    public static int clipW;
    public static int clipHeight;
    public static Sprite2 coinList[];
    public static Sprite2 activeSprites[];
    public static int objectCount2;
    public static Sprite2 staticSprites[];
    public static int staticCount;
    public static int itemCount2;
    public static Sprite2 itemSprites2[];
	public static int[] battleItems = { 60, 30, 40, 7, 9, 15, 0, 5, 53, 54 };

    private static void spawnPending()
    {
        if(activeAction.counters[4] != 0)
        {
            int spawnParams[] = {
                1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0
            };
            for(int i = 0; i < activeAction.counters[4]; i++)
            {
            	int startX;
                // Camera.x holds the negated position in 1/256 pixels, so -(camera.x >> 8) is the
                // view's left edge in whole pixels.
                int spawnX = (startX = -(camera.x >> 8)) + GameCanvas.randomInt(208);
                int spawnY = 170 + GameCanvas.randomInt(38);
                // Only positions more than 50 pixels right of the left edge and above clipHeight
                // are taken; a rejected try decrements i so it is tried again.
                if(spawnX + (camera.x >> 8) > 50 && spawnY - clipHeight < 0)
                {
                    for(int k = 0; k < staticCount; k++)
                    {
                    	Sprite2 sObj;
                        if((sObj = staticSprites[k]) != null && sObj.type == 103 && (sObj.flags & 0x1000) != 0 && Sprite2.overlaps(spawnX, spawnY, sObj.getRadius()))
                            i--;
                    }

                    Sprite2 spawnedObj = new Sprite2((byte)4, spawnParams, 11, spawnX, spawnY, ++Sprite2.spriteSerial);
                    addSprite(spawnedObj);
                    addToPool(spawnedObj, coinList);
                } else
                {
                    i--;
                }
            }

        }
        // Runs whether or not anything was spawned.
        stopSoundIfCurrent(21);
        if(activeAction.counters[6] == 1)
        {
            actionCount = 80;
            playSoundOnce(17);
        }
    }

    private static void loadLevelData(byte data[])
    {
        listBottom = 0;
        // Offset is a short, and objectOffsets is a short array, so all object data must end
        // within 32767 bytes or the stored offsets wrap negative.
        short offset = 1;
        cellCount = data[0];
        cellIds = new short[cellCount];
        cellSizes = new byte[cellCount];
        for(int i = 0; i < cellCount; i++)
        {
            cellIds[i] = readShort(data, offset);
            offset += 2;
            cellSizes[i] = data[offset++];
            listBottom += cellSizes[i];
        }

        objectOffsets = new short[listBottom + 1];
        flags = new boolean[listBottom];
        flagsTable = new int[listBottom];
        objectMap = new byte[listBottom];
        objectFlags = new byte[listBottom];
        lastScriptPos = new int[listBottom];
        frameTable = new int[listBottom];
        offsets = new int[listBottom];
        moveDx = new int[listBottom];
        counts = new int[listBottom];
        items = new Sprite2[listBottom];
        objectShapes = new Sprite2[listBottom];
        // The whole level array is kept; frameTable, offsets and lastScriptPos are read positions
        // into it.
        palette = data;
        int numObject = 0;
        for(byte b = 0; b < cellCount; b++)
        {
            for(int i = 0; i < cellSizes[b]; i++)
            {
                // Each object is a type byte and a flag byte, then a 2-byte id for types 2 and 3
                // only, then a 2-byte entry count, then entries of a 2-byte tick, a command count
                // byte and the commands.
                objectOffsets[numObject] = offset;
                byte objectType = data[offset];
                objectMap[numObject] = objectType;
                objectFlags[numObject] = data[offset + 1];
                offset += 2;
                if(objectType == 2 || objectType == 3)
                    offset += 2;
                short scriptCount = GameCanvas.readShort(data, offset);
                offset += 2;
                for(short j = 0; j < scriptCount; j++)
                {
                    // Skips the entry's tick.
                    offset += 2;
                    byte objectCount = data[offset++];
                    // skip each command's arguments to find where the next object starts
                    for(int k = 0; k < objectCount; k++)
                    {
                        // Argument sizes here must match what updateObject reads for each opcode,
                        // or every later object's offset lands in the wrong place; an opcode not
                        // listed takes no argument bytes in both places.
                        switch(data[offset++])
                        {
                        case 11: // '\013'
                            offset += 4;
                            break;
                        case 12: // '\f'
                            offset += 4;
                            break;
                        case 13: // '\r'
                            offset += 5;
                            break;
                        case 21: // '\025'
                            offset += 4;
                            break;
                        case 22: // '\026'
                            offset++;
                            break;
                        case 23: // '\027'
                            offset += 4;
                            break;
                        case 24: // '\030'
                            offset += 4;
                            break;
                        case 31: // '\037'
                            offset += 4;
                            break;
                        case 32: // ' '
                            offset += 2;
                            break;
                        case 34: // '"'
                            offset += 4;
                            break;
                        case 35: // '#'
                            offset += 6;
                            break;
                        case 36: // '$'
                            offset += 8;
                            break;
                        case 37: // '%'
                            offset += 2;
                            break;
                        case 38: // '&'
                            offset += 4;
                            break;
                        case 39: // '\''
                            offset += 6;
                            break;
                        case 41: // ')'
                            offset += 4;
                            break;
                        case 42: // '*'
                            offset++;
                            break;
                        case 43: // '+'
                            offset += 4;
                            break;
                        case 44: // ','
                            offset += 4;
                            break;
                        case 100: // 'd'
                            offset += 2;
                            break;
                        case 101: // 'e'
                            offset += 2;
                            break;
                        case 102: // 'f'
                            offset += 3;
                            break;
                        case 103: // 'g'
                            offset += 6;
                            break;
                        case 104: // 'h'
                            offset += 4;
                            break;
                        default:
                            break;
                        }
                    }

                }

                numObject++;
            }

        }

        // Closing offset after the last object; activateObject reads objectOffsets[i + 1] as the
        // end of object i.
        objectOffsets[listBottom] = offset;
    }

    private static void activateObject(int objIndex, boolean flag)
    {
        // Releasing first means reactivating an object drops its earlier binding, and that sprite
        // gets action 23 before any sprite gets 22.
        deactivateObject(objIndex);
        flags[objIndex] = true;
        flagsTable[objIndex] = -1;
        lastScriptPos[objIndex] = -1;
        offsets[objIndex] = objectOffsets[objIndex + 1];
        moveDx[objIndex] = 0;
        counts[objIndex] = 0;
        int objOs = objectOffsets[objIndex];
        // Skips the type and flag bytes; for types 2 and 3 the id comes next.
        int os = objOs + 2;
        switch(objectMap[objIndex])
        {
		case 2: // '\002'
			short type = readShort(palette, os);
			os += 2;
			// Every sprite with the id gets action 22, but only the last match stays bound, and a
			// match in itemSprites2 replaces one in activeSprites. With no match items stays null,
			// so the script of such an object must not use commands 21 to 24.
			for (int i = 0; i < objectCount2; i++) {
				if (activeSprites[i] == null
						|| activeSprites[i].id != type)
					continue;
				items[objIndex] = activeSprites[i];
				activeSprites[i].setAction(22, -1, -1);
			}
			for (int i = 0; i < itemCount2; i++)
				if ((itemSprites2[i] != null)
						&& (itemSprites2[i].id == type)) {
					items[objIndex] = itemSprites2[i];
					itemSprites2[i].setAction(
							22, -1, -1);
				}

			break;
		case 3:
			short oid = readShort(palette, os);
			os += 2;
			objectShapes[objIndex] = new Sprite2((byte)1, new int[] { 0 }, (byte)oid, 0, 0, -1);

			objectShapes[objIndex].flags |= 65536;
		}

        // Skips the entry count so frameTable points at the first entry's tick. Example: a type 2
        // object at 40 has its id at 42, its count at 44 and its first entry at 46.
        os += 2;
        frameTable[objIndex] = os;
        // Bit value 2 of objectFlags records the flag; -3 is ~2, so only that bit is cleared.
        if(flag)
            objectFlags[objIndex] |= 2;
        else
            objectFlags[objIndex] &= -3;
    }

    private static void deactivateObject(int objIndex)
    {
        flags[objIndex] = false;
        Sprite2 field;
        if((field = items[objIndex]) != null)
        {
            // Action 23 undoes the action 22 given when the sprite was bound in activateObject.
            field.setAction(23, -1, -1);
            switch(field.type)
            {
            case 2: // '\002'
                field.setMode(0);
                break;

            }
        }
        items[objIndex] = null;
        objectShapes[objIndex] = null;
    }

    public static void clearObjects()
    {
        if(gameState == 110)
            leavePage();
        for(int i = 0; i < listBottom; i++)
            deactivateObject(i);

    }

    /**
     * Looks cells up by id, not position; sound 30 starts even when no cell has the id and false
     * is returned.
     */
    public static boolean enterPage(int objId)
    {
        playSoundOnce(30);
        for(int i = 0; i < cellCount; i++)
        {
            if(cellIds[i] == objId)
            {
                startPage(i);
                if((activeActor.flags & 0x80000) != 0 && Sprite2.autoController != null)
                    Sprite2.autoController.sendCommand(5);
                return true;
            }
        }

        return false;
    }

    private static void startPage(int objIndex)
    {
        setPhase(110);
        setSubPhase(-1);
        Sprite2.pauseTimer = -1;
        if(Sprite2.phase == 20)
            Sprite2.lives = 0;
        actionCount = 0;
        hasHero = true;
        int tempVar = (levelIndex << 8) + objIndex + 1;
        for(int k = 0; k < 128 && levelStars[k] != 0 && !hasHero; k++)
        {
            if(tempVar == levelStars[k])
                hasHero = true; 
        }

        if(!hasHero)
        {
            int index;
            for(index = 0; index < 128 && levelStars[index] != 0; index++);
            if(index < 128)
                levelStars[index] = (short)tempVar;
        }
        cameraTimer = 0;
        animStep = 0;
        cameraOffsetY2 = 0;
        clipHeight = 208;
        previousHero = focusSprite;
        focusSprite = null;
        followTarget = null;
        Sprite2.scrollX = 0;
        Sprite2.scrollY = 0;
        int objectCount = 0;
        for(int i = 0; i < objIndex; i++)
            objectCount += cellSizes[i];

        // CameraX holds the flat index of the page's first object; cellSizes {3, 5, 2} and page 2
        // give 8, and groupCount 2 covers objects 8 and 9.
        cameraX = objectCount;
        groupCount = cellSizes[objIndex];
        for(int i = 0; i < groupCount; i++)
            activateObject(cameraX + i, false);

    }

    /**
     * An id that no cell has changes nothing.
     */
    public static void activatePage(int objIndex, boolean flag)
    {
        for(int i = 0; i < cellCount; i++)
        {
            if(cellIds[i] == objIndex)
            {
                setPageObjects(i, flag);
                return;
            }
        }

    }

    private static void setPageObjects(int objIndex, boolean flag)
    {
        // Flat index of the page's first object, summed as in startPage.
        int objectCount = 0;
        for(int i = 0; i < objIndex; i++)
            objectCount += cellSizes[i];

        for(int i = 0; i < cellSizes[objIndex]; i++)
            activateObject(objectCount + i, flag);

    }

    private static void leavePage()
    {
        stopSoundIfCurrent(30);
        activeActor.setAction(23, -1, -1);
        // Only the current page's objects, as laid out by startPage.
        for(int i = 0; i < groupCount; i++)
            deactivateObject(cameraX + i);

        setPhase(111);
    }

    private static boolean updateObject(int index)
    {
        if(items[index] != null)
        {
            items[index].tick();
            items[index].advance();
            // Countdowns for the bound sprite, each stopping at zero.
            if(items[index].type == 3 && items[index].counters[16] > 0)
                items[index].counters[16]--;
            if(items[index].type == 17 && items[index].counters[3] > 0)
                items[index].counters[3]--;
            if(items[index].type == 2 && Sprite2.pauseTimer > 0)
                Sprite2.pauseTimer--;
        }
        if(objectShapes[index] != null)
        {
            objectShapes[index].tick();
            objectShapes[index].advance();
        }
        // Sprites keep ticking after the script ends; true marks this object finished.
        if(frameTable[index] == -1)
            return true;
        flagsTable[index]++;
        short next = readShort(palette, frameTable[index]);
        // The tick counter starts at -1 after activation, so an entry with tick 0 fires on the
        // first update; an entry fires only when the counter equals its stored tick, so ticks must
        // rise from entry to entry.
        if(flagsTable[index] == next)
        {
            int offset = frameTable[index] + 2;
            int instructions = palette[offset++] & 0xff;

            for(int i = 0; i < instructions; i++)
            {
                switch(palette[offset++] & 0xff)
                {
                case 11: // '\013'
                    short x = readShort(palette, offset);
                    offset += 2;
                    short y = readShort(palette, offset);
                    offset += 2;
                    if(gameState == 110)
                    {
                        // Camera holds the negated position in 1/256 pixels; position commands
                        // move it only while gameState is 110.
                        camera.x = -(x << 8);
                        camera.y = -(y << 8);
                        followTarget = null;
                    }
                    break;

                case 12: // '\f'
                    short centerX = readShort(palette, offset);
                    offset += 2;
                    short centerY = readShort(palette, offset);
                    offset += 2;
                    if(gameState == 110)
                    {
                        // Centres the view. Example: centerY 150 with clipHeight 208 gives sy 46
                        // and camera.y -(46 << 8) = -11776.
                        int sx = centerX - clipW / 2;
                        int sy = centerY - clipHeight / 2;
                        camera.x = -(sx << 8);
                        camera.y = -(sy << 8);
                        followTarget = null;
                    }
                    break;

                // One byte is skipped before the two shorts, matching the 5 bytes loadLevelData
                // skips; cursorX and cursorY are the offsets updateAll subtracts while following a
                // sprite.
                case 13: // '\r'
                    offset++;
                    cursorX = readShort(palette, offset);
                    offset += 2;
                    cursorY = readShort(palette, offset);
                    offset += 2;
                    if(gameState == 110)
                    {
                    }
                    break;

                case 21: // '\025'
                    short frameX = readShort(palette, offset);
                    offset += 2;
                    short frameY = readShort(palette, offset);
                    offset += 2;
                    items[index].x = frameX << 8;
                    items[index].y = frameY << 8;
                    items[index].frozen = false;
                    break;

                case 22: // '\026'
                    int frameId;
                    // For the active actor with a hero object, frame ids 0 to 7 come in pairs
                    // mapped to columns 0, 2, 3 and 4 of the hero's levelRoutes row plus the
                    // position in the pair; id 5 gives the column 3 value plus 1. Ids above 7
                    // reach setFrame below with the raw id.
                    if(items[index] == activeActor && Sprite2.heroObject != null)
                    {
                        frameId = palette[offset++] & 0xff;
                        if(frameId >= 0 && frameId <= 1)
                        {
                            activeActor.setFrame((Sprite2.levelRoutes[Sprite2.heroObject.counters[1]][0] + frameId) - 0);
                            break;
                        }
                        if(frameId >= 2 && frameId <= 3)
                        {
                            activeActor.setFrame((Sprite2.levelRoutes[Sprite2.heroObject.counters[1]][2] + frameId) - 2);
                            break;
                        }
                        if(frameId >= 4 && frameId <= 5)
                        {
                            activeActor.setFrame((Sprite2.levelRoutes[Sprite2.heroObject.counters[1]][3] + frameId) - 4);
                            break;
                        }
                        if(frameId >= 6 && frameId <= 7)
                        {
                            activeActor.setFrame((Sprite2.levelRoutes[Sprite2.heroObject.counters[1]][4] + frameId) - 6);
                            break;
                        }
                    } else
                    {
                        frameId = palette[offset++] & 0xff;
                    }
                    items[index].setFrame(frameId);
                    break;

                case 23: // '\027'
                    int flag = GameCanvas.readInt(palette, offset);
                    offset += 4;
                    // Bit 0x800000 selects bit 0x40000 in place of the given mask.
                    if((flag & 0x800000) != 0)
                        items[index].flags |= 0x40000;
                    else
                        items[index].flags |= flag;
                    break;

                case 24: // '\030'
                    int flag2 = GameCanvas.readInt(palette, offset);
                    offset += 4;
                    if((flag2 & 0x800000) != 0)
                        items[index].flags &= 0xfffbffff;
                    else
                        items[index].flags &= ~flag2;
                    break;

                // Arguments are read past without effect so the position stays in step with
                // loadLevelData.
                case 31: // '\037'
                    offset += 2;
                    offset += 2;
                    break;

                case 32: // ' '
                    offset += 2;
                    break;

                case 41: // ')'
                    short objX = readShort(palette, offset);
                    offset += 2;
                    short objY = readShort(palette, offset);
                    offset += 2;
                    objectShapes[index].x = objX << 8;
                    objectShapes[index].y = objY << 8;
                    break;

                case 42: // '*'
                    int shapeFrame = palette[offset++] & 0xff;
                    objectShapes[index].setFrame(shapeFrame);
                    objectShapes[index].refresh();
                    break;

                case 43: // '+'
                    int flag3 = GameCanvas.readInt(palette, offset);
                    offset += 4;
                    if((flag3 & 0x800000) != 0)
                        objectShapes[index].flags |= 0x40000;
                    else
                        objectShapes[index].flags |= flag3;
                    break;

                case 44: // ','
                    int flag4 = GameCanvas.readInt(palette, offset);
                    offset += 4;
                    if((flag4 & 0x800000) != 0)
                        objectShapes[index].flags &= 0xfffbffff;
                    else
                        objectShapes[index].flags &= ~flag4;
                    break;

                case 34: // '"'
                    short trigX = readShort(palette, offset);
                    offset += 2;
                    short trigY = readShort(palette, offset);
                    offset += 2;
                    sendMessage(trigX, trigY, -1, -1);
                    break;

                case 35: // '#'
                    short tx = readShort(palette, offset);
                    offset += 2;
                    short ty = readShort(palette, offset);
                    offset += 2;
                    short tz = readShort(palette, offset);
                    offset += 2;
                    sendMessage(tx, ty, tz, -1);
                    break;

                case 37: // '%'
                    short eventId = readShort(palette, offset);
                    offset += 2;
                    handleEvent(eventId, -1, -1);
                    break;

                case 38: // '&'
                    short e2 = readShort(palette, offset);
                    offset += 2;
                    short e3 = readShort(palette, offset);
                    offset += 2;
                    handleEvent(e2, e3, -1);
                    break;

                case 39: // '\''
                    short e4 = readShort(palette, offset);
                    offset += 2;
                    short e5 = readShort(palette, offset);
                    offset += 2;
                    short e6 = readShort(palette, offset);
                    offset += 2;
                    handleEvent(e4, e5, e6);
                    break;

                case 36: // '$'
                    short tg1 = readShort(palette, offset);
                    offset += 2;
                    short tg2 = readShort(palette, offset);
                    offset += 2;
                    short tg3 = readShort(palette, offset);
                    offset += 2;
                    short tg4 = readShort(palette, offset);
                    offset += 2;
                    sendMessage(tg1, tg2, tg3, tg4);
                    break;

                case 100: // 'd'
                    short etx = readShort(palette, offset);
                    offset += 2;
                    handleEvent(2, etx, -1);
                    break;

                case 101: // 'e'
                    short ega = readShort(palette, offset);
                    offset += 2;
                    handleEvent(0, ega, -1);
                    break;

                case 102: // 'f'
                    short eventTarget = readShort(palette, offset);
                    offset += 2;
                    // No 0xff mask, so this value is signed, from -128 to 127, unlike the other
                    // byte arguments.
                    short eventValue = palette[offset++];
                    handleEvent(31, eventTarget, eventValue);
                    break;

                case 103: // 'g'
                    short tdec1 = readShort(palette, offset);
                    offset += 2;
                    short tdec2 = readShort(palette, offset);
                    offset += 2;
                    short tdec3 = readShort(palette, offset);
                    offset += 2;
                    sendMessage(tdec1, 40, tdec2, tdec3);
                    break;

                case 104: // 'h'
                    short tefg1 = readShort(palette, offset);
                    offset += 2;
                    short tefg2 = readShort(palette, offset);
                    offset += 2;
                    handleEvent(160, tefg1, tefg2);
                    break;

                default:
                    break;
                }
            }

            moveDx[index] = 0;
            counts[index] = 0;
            lastScriptPos[index] = frameTable[index];
            // Offsets holds the start of the next object's data, so reaching it means the script
            // is used up; -1 then makes every later call return true.
            if(offset >= offsets[index])
            {
                frameTable[index] = -1;
            } else
            {
                frameTable[index] = offset;
                int lastTick = next;
                next = readShort(palette, offset);
                // per-tick step towards the position set by the next script entry
                switch(objectMap[index])
                {
                case 1: // '\001'
                    if(followTarget != null)
                        break;
                    // Offset points at the next entry's 2-byte tick and then its count byte, so
                    // offset + 3 is that entry's first opcode and offset + 4 and + 6 are its first
                    // two shorts; only that first command is checked for a target.
                    if(palette[offset + 3] == 11)
                    {
                        int x = readShort(palette, offset + 4) << 8;
                        int y = readShort(palette, offset + 6) << 8;
                        // Steps are in 1/256 pixels toward the negated target that camera stores,
                        // and they need the ticks of consecutive entries to differ or this divides
                        // by zero. Integer division truncates, and the next entry's command 11 or
                        // 12 snaps the camera to the exact spot. Example: camera.x 0 and target x
                        // 100 over 10 ticks gives -(100 << 8) = -25600, so the step is -2560 per
                        // tick.
                        moveDx[index] = (-x - camera.x) / (next - lastTick);
                        counts[index] = (-y - camera.y) / (next - lastTick);
                        break;
                    }
                    if(palette[offset + 3] == 12)
                    {
                        int x = (readShort(palette, offset + 4) - clipW / 2) << 8;
                        int y = (readShort(palette, offset + 6) - clipHeight / 2) << 8;
                        moveDx[index] = (-x - camera.x) / (next - lastTick);
                        counts[index] = (-y - camera.y) / (next - lastTick);
                    }
                    break;

                case 2: // '\002'
                    if(palette[offset + 3] == 21)
                    {
                        int x = readShort(palette, offset + 4) << 8;
                        int y = readShort(palette, offset + 6) << 8;
                        moveDx[index] = (x - items[index].x) / (next - lastTick);
                        counts[index] = (y - items[index].y) / (next - lastTick);
                    }
                    break;

                case 3: // '\003'
                    if(palette[offset + 3] == 41)
                    {
                        int x = readShort(palette, offset + 4) << 8;
                        int y = readShort(palette, offset + 6) << 8;
                        moveDx[index] = (x - objectShapes[index].x) / (next - lastTick);
                        counts[index] = (y - objectShapes[index].y) / (next - lastTick);
                    }
                    break;
                }
            }
        } else
        if((objectFlags[index] & 1) != 0)
        {
            switch(objectMap[index])
            {
            case 1: // '\001'
                camera.x += moveDx[index];
                camera.y += counts[index];
                break;

            case 2: // '\002'
                items[index].x += moveDx[index];
                items[index].y += counts[index];
                items[index].frozen = false;
                break;

            case 3: // '\003'
                objectShapes[index].x += moveDx[index];
                objectShapes[index].y += counts[index];
                break;
            }
        }
        return false;
    }

    private static boolean updateAll()
    {
        if(!dirty)
            refreshSprites();
        // True only if every active object of the page has finished; a page with no active objects
        // counts as finished.
        boolean finished = true;
        for(int i = 0; i < groupCount; i++)
            if(flags[cameraX + i])
                finished &= updateObject(cameraX + i);

        // Applied after the scripts, so following a sprite wins over any camera command run this
        // frame.
        if(followTarget != null)
        {
            camera.x = -followTarget.x - cursorX;
            camera.y = -followTarget.y - cursorY;
        }
        if(!dirty)
        {
            for(int i = 0; i < objectCount2; i++)
                activeSprites[i].advance();

        }
        return finished;
    }

}
