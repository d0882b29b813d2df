import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    public static int cameraX2;
    public static int cameraY;
    public static Sprite[] sprites;
    public static Sprite auxSprite;
    public static long frameTime;
    public static Image background;
    public static Graphics frontBuffer;
    public static int[] actionCodes;
    public static int cursorX;
    public static int cursorY;
    public static int deferredSetup;
    public static int levelIndex;
    public static int gameMode;
    public static Sprite2 activeActor;
    public static Sprite2 camera;
    public static int cameraOffsetX2;
    public static int cameraOffsetY2;
    public static final int[] flags2;
    public static int mapWidth;
    public static int mapHeight;
    public static final int[][] gameDataTable;
    public static Sprite2[] buildings;
    public static Sprite2[] doorList;
    public static Sprite2[] bulletSprites;
    public static Sprite2[] enemyList;
    public static Sprite2[] itemSprites;
    public static Sprite2[] switchList;
    public static Sprite2[] doorSprites;
    public static Sprite2[] itemList;
    public static Sprite2[] coinList;
    public static Sprite2[] particleSprites;
    public static Sprite2 bossSprite;
    public static Sprite2[] gateList;
    public static Sprite2[] effectEntities;
    public static Sprite2 bossA;
    public static Sprite2 bossActor;
    public static Sprite2 keyActor;
    public static Sprite2[] activeSprites;
    public static int objectCount2;
    public static Sprite2[] staticSprites;
    public static int staticCount;
    public static int deferredCount;
    public static Sprite2[] deferredSprites;
    public static int hudCount;
    public static Sprite2[] hudSprites;
    public static Sprite2[] actorSlots;
    public static boolean deferring;
    public static int[] drawOrder;
    public static int[] sortIndex;
    public static int[] sortKeys;
    public static int renderCount;
    public static int itemCount2;
    /**
     * The tile tables are parallel arrays indexed by entry number, holding up to 100 entries.
     */
    public static byte[] tileLayer;
    public static short[] tileSpriteIndex;
    public static byte[] tileKind;
    public static short[] tileX;
    public static short[] tileY;
    public static boolean[] objectActive;
    public static Sprite2[] itemSprites2;
    public static short[] cellEntries;
    public static short[] cellStart;
    public static int[] cellCounts;
    public static short[][] cellIndexLists;
    public static int lastCellX;
    public static int lastCellY;
    public static int gridCols;
    public static int gridRows;

    private static boolean isAccessible(final int tile)
    {
        // Column 16 of the tile row decides: 2 always passes, 0 passes only when the current
        // level's flag is 2, 1 only when it is not 2, and any other value passes.
        if (gameDataTable[tile][16] == 2)
        {
            return true;
        }
        if (gameDataTable[tile][16] == 0 && GameCanvas.flags2[GameCanvas.levelIndex] != 2)
        {
            return false;
        }
        if (gameDataTable[tile][16] == 1 && GameCanvas.flags2[GameCanvas.levelIndex] == 2)
        {
            return false;
        }
        return true;
    }

    public static int findSpriteSlot(final int id)
    {
        // Scans all 328 slots because freed slots leave holes; the first match wins.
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
        // Only the first hudCount entries are searched.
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

    public static void addSprite(final Sprite2 sprite)
    {
        insertSprite(sprite, (byte) 6);
    }

    private static void insertSprite(final Sprite2 sprite, final byte priority)
    {
        sprite.layer = priority;
        if (GameCanvas.deferring)
        {
            // A full deferred queue drops the sprite silently.
            if (GameCanvas.deferredCount == 50)
            {
                return;
            }
            GameCanvas.deferredSprites[GameCanvas.deferredCount++] = sprite;
            return;
        }
        else
        {
            // At 200 active sprites, new ones are dropped silently.
            if (GameCanvas.objectCount2 == 200)
            {
                return;
            }
            // If all 328 slots are full, the sprite still joins the active list but findSpriteSlot
            // cannot find it.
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
            // Walks back past sprites with a higher layer, so a new sprite lands after existing
            // ones of the same layer. Example: layers 2, 6, 6, 7 plus a new 6 gives position 3.
            for (pos = GameCanvas.objectCount2; pos > 0 && GameCanvas.activeSprites[pos - 1].layer > priority; --pos)
            {
            }
            for (int j = GameCanvas.objectCount2; j > pos; --j)
            {
                GameCanvas.activeSprites[j] = GameCanvas.activeSprites[j - 1];
            }
            GameCanvas.activeSprites[pos] = sprite;
            ++GameCanvas.objectCount2;
            // drawOrder is reset to identity after every change to the count.
            for (int i = 0; i < GameCanvas.objectCount2; ++i)
            {
                GameCanvas.drawOrder[i] = i;
            }
            return;
        }
    }

    private static void addHudSprite(final Sprite2 sprite)
    {
        // At 10 HUD sprites, new ones are dropped silently.
        if (GameCanvas.hudCount == 10)
        {
            return;
        }
        GameCanvas.hudSprites[GameCanvas.hudCount] = sprite;
        ++GameCanvas.hudCount;
    }

    private static void addStaticSprite(final Sprite2 sprite)
    {
        // Capped at 128 static sprites. Like insertSprite, it also takes the first free actor
        // slot, if any.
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

    public static void addToPool(final Sprite2 sprite, final Sprite2[] pool)
    {
        for (int i = 0; i < pool.length; ++i)
        {
            // A slot whose sprite has state 0 is overwritten. With no free slot, the sprite is
            // dropped.
            if (pool[i] == null || pool[i].state == 0)
            {
                pool[i] = sprite;
                break;
            }
        }
    }

    public static int indexOfSprite(final int searchId, final Sprite2[] pool)
    {
        for (int i = 0; i < pool.length; ++i)
        {
            // Sprites with state 0 count as absent.
            if (pool[i] != null && pool[i].state != 0 && pool[i].id == searchId)
            {
                return i;
            }
        }
        return -1;
    }

    private static void refreshSprites()
    {
        int removed = 0;
        // While deferring, sprites added during update() go to deferredSprites instead of shifting
        // activeSprites under this loop. They are inserted after compaction below.
        GameCanvas.deferring = true;
        for (int i = 0; i < GameCanvas.objectCount2; ++i)
        {
            final Sprite2 sprite;
            // The active actor is skipped here and ticked once after the loop, so this loop never
            // removes it, even at state 0.
            if ((sprite = GameCanvas.activeSprites[i]) != GameCanvas.activeActor && sprite != null)
            {
                if (sprite.state == 0)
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
        for (int i = 0; i < GameCanvas.itemCount2; ++i)
        {
            GameCanvas.itemSprites2[i].update();
        }
        GameCanvas.activeActor.tick();
        for (int i = 0; i < GameCanvas.buildings.length; ++i)
        {
            // Only buildings in state 3 that are visible and whose animKind equals 16, 18, 22, 30
            // or 48 plus their direction spawn an effect.
            if (GameCanvas.buildings[i] != null && GameCanvas.buildings[i].state == 3 && GameCanvas.buildings[i].visible && (GameCanvas.buildings[i].animKind == 16 + GameCanvas.buildings[i].direction || GameCanvas.buildings[i].animKind == 18 + GameCanvas.buildings[i].direction || GameCanvas.buildings[i].animKind == 22 + GameCanvas.buildings[i].direction || GameCanvas.buildings[i].animKind == 30 + GameCanvas.buildings[i].direction || GameCanvas.buildings[i].animKind == 48 + GameCanvas.buildings[i].direction))
            {
                final int[] box;
                // The frame check spawns at most one effect per frame change rather than one per
                // tick.
                if (Sprite2.isInView(box = GameCanvas.buildings[i].getBounds()) && GameCanvas.buildings[i].curFrame != GameCanvas.buildings[i].prevFrame)
                {
                    final Sprite2 sprite;
                    // posY has 8 fraction bits, so >> 8 gives pixels. The effect goes at the left
                    // bound when direction is 1, otherwise at the right. deferring is still true
                    // here, so addSprite only queues it.
                    addSprite((Sprite2)(sprite = new Sprite2((byte)13, new int[] { 3, (GameCanvas.buildings[i].posY >> 8) - box[1], 0 }, 22, (GameCanvas.buildings[i].direction == 1) ? box[0] : box[2], (GameCanvas.buildings[i].posY >> 8) + 1, ++Sprite2.nextId)));
                }
            }
        }
        if (removed > 0)
        {
            // Close the gaps left by removed sprites
            int compact = 0;
            // Moves each later non-null sprite down into the first gap. Relative order is kept, so
            // the list stays sorted by layer.
            for (int i = 0; i < GameCanvas.objectCount2; ++i)
            {
                if (GameCanvas.activeSprites[i] == null)
                {
                    if (compact <= i)
                    {
                        compact = i + 1;
                    }
                    while (compact < GameCanvas.objectCount2 && GameCanvas.activeSprites[compact] == null)
                    {
                        ++compact;
                    }
                    if (compact == GameCanvas.objectCount2)
                    {
                        break;
                    }
                    GameCanvas.activeSprites[i] = GameCanvas.activeSprites[compact];
                    GameCanvas.activeSprites[compact] = null;
                }
            }
            // This holds because every removed entry was counted once and all nulls now sit at the
            // tail.
            GameCanvas.objectCount2 -= removed;
            for (int i = 0; i < GameCanvas.objectCount2; ++i)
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
            // Each sprite is reinserted with the layer stored when it was queued. Sprites past the
            // 50 deferred slots were already lost.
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
        final Sprite2[] visible = new Sprite2[100];
        int k = 0;
        for (int i = 0; i < GameCanvas.objectCount2; ++i)
        {
            Sprite2 sprite;
            if ((sprite = GameCanvas.activeSprites[i]) != null && sprite.visible)
            {
                visible[count] = sprite;
                ++count;
            }
        }
        // Sort key packs layer, y, negated x and id
        for (int i = 0; i < count; ++i)
        {
            // Example: layer 6, y 40 px, x 10 px and id 0x105 give 0x60000000 + 0xA00000 - 0xA00 +
            // 5. Order holds while layer is 0..7, y is below 1024 px and x is 0..1023. The negated
            // x then lowers the y field by less than one row, and the id byte never reaches bit 8.
            // Within a layer and row, larger x draws first.
            GameCanvas.sortKeys[i] = (visible[i].layer << 28) + (visible[i].posY >> 8 << 18) + (-visible[i].posX >> 8 << 8) + (visible[i].id & 0xFF);
            GameCanvas.sortIndex[i] = i;
        }
        // Sorts sortIndex by sortKeys and leaves sortKeys unchanged. A count of 0 gives the range
        // (0, -1), which returns without swapping.
        quickSortKeys(0, count - 1);
        final short[] indices = GameCanvas.cellIndexLists[0];
        final int listLen = GameCanvas.cellCounts[0];
        int t = 0;
        for (int i = 0; i < count; ++i)
        {
            final Sprite2 sprite = visible[GameCanvas.sortIndex[i]];
            // The layer-0 tile list is sorted by y then x. Each tile is drawn before the first
            // sprite at or below its y; tileY is pixels, shifted here to posY's 8-bit fixed point.
            // Sprites sort by layer first, so those below layer 6 draw before any tile.
            while (t < listLen && GameCanvas.tileY[indices[t]] << 8 <= sprite.posY && sprite.layer >= 6)
            {
                paintTile(g, indices[t]);
                ++t;
            }
            sprite.draw(g);
        }
        // Tiles below every sprite are drawn last, then the HUD on top.
        while (t < listLen)
        {
            paintTile(g, indices[t]);
            ++t;
        }
        paintHud(g);
    }

    private static void paintHud(final Graphics g)
    {
        GameCanvas.auxSprite.posY = 2;
        for (int i = 0; i < GameCanvas.objectCount2; ++i)
        {
            Sprite2 sprite;
            if ((sprite = GameCanvas.activeSprites[i]) != null && sprite.drawMode != 0)
            {
                if (sprite.state == 3 && sprite.params[16] > 0)
                {
                    sprite.drawWithParams(g, sprite.params[15], sprite.params[17], sprite.params[18]);
                }
                if (sprite.state == 17 && sprite.params[3] > 0)
                {
                    sprite.drawWithParams(g, sprite.params[0], sprite.params[1], sprite.params[2]);
                }
                if (sprite.state == 27 && sprite.params[15] > 0)
                {
                    sprite.drawWithParams(g, sprite.params[2], sprite.params[3], sprite.params[4]);
                }
            }
        }
        if (Sprite2.spawnCount > 0 && Sprite2.spawnKind != 192)
        {
            GameCanvas.activeActor.drawWithParams(g, Sprite2.spawnKind, Sprite2.spawnOffsetX, Sprite2.spawnOffsetY);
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
        // These loops are bounded by the counts, so the counts are zeroed only after them.
        for (int i = 0; i < GameCanvas.objectCount2; ++i)
        {
            GameCanvas.activeSprites[i] = null;
        }
        // drawOrder is reset over all 200 entries, not just the old count.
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
        for (int i = 0; i < GameCanvas.itemCount2; ++i)
        {
            GameCanvas.itemSprites2[i] = null;
        }
        for (int i = 0; i < GameCanvas.deferredCount; ++i)
        {
            GameCanvas.deferredSprites[i] = null;
        }
        GameCanvas.deferredCount = 0;
        GameCanvas.objectCount2 = 0;
        GameCanvas.staticCount = 0;
        GameCanvas.hudCount = 0;
        GameCanvas.renderCount = 0;
        GameCanvas.itemCount2 = 0;
        for (int i = 0; i < 3; ++i)
        {
            GameCanvas.cellCounts[i] = 0;
        }
    }

    private static void addTileEntry(final int layer, final int x, final int y, final int kind, final int index)
    {
        // Past 100 entries, new ones are dropped silently.
        if (GameCanvas.renderCount == 100)
        {
            return;
        }
        // Arguments are stored out of name order: x goes to tileLayer, y to tileSpriteIndex, kind
        // to tileX, index to tileY and layer to tileKind. A tileLayer of 0 or more marks a
        // sheet-drawn entry in paintTile and buildSpatialGrid.
        GameCanvas.tileLayer[GameCanvas.renderCount] = (byte)x;
        GameCanvas.tileSpriteIndex[GameCanvas.renderCount] = (short)y;
        GameCanvas.tileX[GameCanvas.renderCount] = (short)kind;
        GameCanvas.tileY[GameCanvas.renderCount] = (short)index;
        GameCanvas.tileKind[GameCanvas.renderCount] = (byte)layer;
        ++GameCanvas.renderCount;
    }

    private static void addTileSprite(final int x, final int y, final int z, final int[] params)
    {
        // Needs room in both the 100-entry table and the 25 item sprites; otherwise nothing is
        // added.
        if (GameCanvas.renderCount == 100 || GameCanvas.itemCount2 == 25)
        {
            return;
        }
        (GameCanvas.itemSprites2[GameCanvas.itemCount2] = new Sprite2((byte)1, new int[] { params[2] }, params[1], x, y, z)).flags |= 0x10000;
        GameCanvas.itemSprites2[GameCanvas.itemCount2].setParam(params[3]);
        // 0x40000 is set only when params[4] is 0; 0x10000 is always set.
        if (params[4] == 0)
        {
            final Sprite2 sprite = GameCanvas.itemSprites2[GameCanvas.itemCount2];
            sprite.flags |= 0x40000;
        }
        // tileLayer -1 marks an item-sprite entry, and tileSpriteIndex then holds its itemSprites2
        // index.
        GameCanvas.tileLayer[GameCanvas.renderCount] = -1;
        GameCanvas.tileSpriteIndex[GameCanvas.renderCount] = (short)GameCanvas.itemCount2;
        GameCanvas.tileX[GameCanvas.renderCount] = (short)x;
        GameCanvas.tileY[GameCanvas.renderCount] = (short)y;
        switch (params[0])
        {
            case 0:
            {
                GameCanvas.itemSprites2[GameCanvas.itemCount2].layer = 6;
                GameCanvas.tileKind[GameCanvas.renderCount] = 0;
                break;
            }
            case 1:
            {
                GameCanvas.itemSprites2[GameCanvas.itemCount2].layer = 7;
                GameCanvas.tileKind[GameCanvas.renderCount] = 1;
                break;
            }
            // Layer 2 items are not drawn by paintTile, which skips item layers of 2 or less.
            case 2:
            {
                GameCanvas.itemSprites2[GameCanvas.itemCount2].layer = 2;
                GameCanvas.tileKind[GameCanvas.renderCount] = 0;
                break;
            }
        }
        ++GameCanvas.itemCount2;
        ++GameCanvas.renderCount;
    }

    private static void sortTileIndices(final int low, final int high, final short[] indices, final short[] xs, final short[] ys)
    {
        int i = low;
        int j = high;
        // The key puts xs in the high 16 bits and ys, masked unsigned, in the low 16. Callers pass
        // tileY as xs and tileX as ys, so entries order by y then x. Example: y 3 and x 5 give
        // 0x30005. Because of the mask, a negative ys sorts after positive ones.
        final int pivot = (xs[indices[(low + high) / 2]] << 16) + (ys[indices[(low + high) / 2]] & 0xFFFF);
        while (true)
        {
            if (i >= high || (xs[indices[i]] << 16) + (ys[indices[i]] & 0xFFFF) >= pivot)
            {
                while (j > low && pivot < (xs[indices[j]] << 16) + (ys[indices[j]] & 0xFFFF))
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
            sortTileIndices(low, j, indices, xs, ys);
        }
        if (i < high)
        {
            sortTileIndices(i, high, indices, xs, ys);
        }
    }

    // Buckets every tile entry into the 64-pixel grid cells it overlaps
    private static void buildSpatialGrid()
    {
        GameCanvas.lastCellX = -1;
        GameCanvas.lastCellY = -1;
        // Tiles are 16 px and cells 64 px, rounded up: mapWidth 21 gives 336 px and 6 columns.
        GameCanvas.gridCols = (GameCanvas.mapWidth * 16 + 64 - 1) / 64;
        GameCanvas.gridRows = (GameCanvas.mapHeight * 16 + 64 - 1) / 64;
        // One extra slot, so cellStart[k + 1] always bounds cell k, including the last cell.
        GameCanvas.cellStart = new short[GameCanvas.gridCols * GameCanvas.gridRows + 1];
        // With no entries every cellStart is 0, so all cells read as empty.
        if (GameCanvas.renderCount == 0)
        {
            return;
        }
        int unused = 0;
        final short[] cellOf = new short[GameCanvas.gridCols * GameCanvas.gridRows];
        final int[] box = new int[4];
        int total = 0;
        // This first pass only counts cell memberships, to size links.
        for (int s = 0; s < GameCanvas.renderCount; ++s)
        {
            if (GameCanvas.tileLayer[s] >= 0)
            {
                GameCanvas.sprites[GameCanvas.tileLayer[s]].computeBounds(box, GameCanvas.tileSpriteIndex[s], GameCanvas.tileX[s], GameCanvas.tileY[s], 0);
            }
            else
            {
                GameCanvas.itemSprites2[GameCanvas.tileSpriteIndex[s]].getScreenRect();
                final Object o = null;
            }
            int c0 = box[0] / 64;
            int r0 = box[1] / 64;
            if (c0 < 0)
            {
                c0 = 0;
            }
            if (r0 < 0)
            {
                r0 = 0;
            }
            int c1 = box[2] / 64;
            int r1 = box[3] / 64;
            if (c1 >= GameCanvas.gridCols)
            {
                c1 = GameCanvas.gridCols - 1;
            }
            if (r1 >= GameCanvas.gridRows)
            {
                r1 = GameCanvas.gridRows - 1;
            }
            if (c1 < c0)
            {
                if (GameCanvas.tileLayer[s] >= 0)
                {
                }
            }
            else
            {
                total += (c1 - c0 + 1) * (r1 - r0 + 1);
            }
        }
        // Linked lists per cell: links[n] holds the entry, links[n + 1] the next node
        final short[] links = new short[2 * total + 300];
        // Node 0 is never used, so a link of 0 ends a list.
        short link = 1;
        final long startTime = System.currentTimeMillis();
        int entries = 0;
        for (int s2 = 0; s2 < GameCanvas.renderCount; ++s2)
        {
            int c2;
            int r2;
            int c3;
            int r3;
            if (GameCanvas.tileLayer[s2] >= 0)
            {
                GameCanvas.sprites[GameCanvas.tileLayer[s2]].computeBounds(box, GameCanvas.tileSpriteIndex[s2], GameCanvas.tileX[s2], GameCanvas.tileY[s2], 0);
                c2 = box[0] / 64;
                r2 = box[1] / 64;
                c3 = box[2] / 64;
                r3 = box[3] / 64;
            }
            else
            {
                int[] rect;
                // Item sprite rects are fixed point and are shifted to pixels before being divided
                // into cells.
                c2 = (rect = GameCanvas.itemSprites2[GameCanvas.tileSpriteIndex[s2]].getScreenRect())[0] >> 8;
                c2 /= 64;
                r2 = rect[1] >> 8;
                r2 /= 64;
                c3 = rect[2] >> 8;
                c3 /= 64;
                r3 = rect[3] >> 8;
                r3 /= 64;
            }
            if (c2 < 0)
            {
                c2 = 0;
            }
            if (r2 < 0)
            {
                r2 = 0;
            }
            if (c3 >= GameCanvas.gridCols)
            {
                c3 = GameCanvas.gridCols - 1;
            }
            if (r3 >= GameCanvas.gridRows)
            {
                r3 = GameCanvas.gridRows - 1;
            }
            if (c3 >= c2)
            {
                for (int row = r2; row <= r3; ++row)
                {
                    short cell = (short)(c2 + row * GameCanvas.gridCols);
                    for (int col = c2; col <= c3; ++col)
                    {
                        // New nodes are pushed at the head, so each cell's list comes out
                        // reversed. The sort after flattening restores y, x order.
                        links[link] = (short)s2;
                        links[link + 1] = cellOf[cell];
                        cellOf[cell] = link;
                        // link, cellStart and cellEntries indices are shorts, so memberships must
                        // stay below about 16383.
                        link += 2;
                        ++entries;
                        ++cell;
                    }
                }
            }
        }
        final long endTime = System.currentTimeMillis();
        short pos = 0;
        short k = 0;
        GameCanvas.cellEntries = new short[entries];
        for (int row = 0; row < GameCanvas.gridRows; ++row)
        {
            for (int col = 0; col < GameCanvas.gridCols; ++col)
            {
                // After this loop, cellEntries[cellStart[k] .. cellStart[k + 1] - 1] holds cell
                // k's entries, sorted by y then x.
                GameCanvas.cellStart[k] = pos;
                for (short n = cellOf[k]; n != 0; n = links[n + 1])
                {
                    final short[] cellEntries = GameCanvas.cellEntries;
                    final short p = pos;
                    ++pos;
                    cellEntries[p] = links[n];
                }
                sortTileIndices(GameCanvas.cellStart[k], pos - 1, GameCanvas.cellEntries, GameCanvas.tileY, GameCanvas.tileX);
                ++k;
            }
        }
        final long lastTime = System.currentTimeMillis();
        GameCanvas.cellStart[k] = pos;
        for (int i = 0; i < 3; ++i)
        {
            GameCanvas.cellCounts[i] = 0;
        }
        // objectActive has one flag per entry, up to the 100-entry cap. It must start false for
        // collectTilesInRect.
        for (int i = 0; i < 100; ++i)
        {
            GameCanvas.objectActive[i] = false;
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
        // w and h are inclusive spans, so w 0 covers one column. Clamping keeps x + w at most
        // gridCols - 1.
        if (x + w >= GameCanvas.gridCols)
        {
            w = GameCanvas.gridCols - x - 1;
        }
        if (y + h >= GameCanvas.gridRows)
        {
            h = GameCanvas.gridRows - y - 1;
        }
        final short[] list = GameCanvas.cellIndexLists[layer];
        // Clears the marks left by this layer's previous list before the list is reused.
        for (int i = 0; i < GameCanvas.cellCounts[layer]; ++i)
        {
            GameCanvas.objectActive[list[i]] = false;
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
                    // An entry spanning several cells appears in each of them; objectActive keeps
                    // a single copy in the list.
                    if (GameCanvas.tileKind[tile] == layer && !GameCanvas.objectActive[tile])
                    {
                        GameCanvas.objectActive[tile] = true;
                        list[n++] = tile;
                    }
                }
                ++cell;
            }
        }
        GameCanvas.cellCounts[layer] = n;
        // Sorted by y then x, which paintSprites relies on to interleave tiles by depth.
        sortTileIndices(0, GameCanvas.cellCounts[layer] - 1, list, GameCanvas.tileY, GameCanvas.tileX);
    }

    private static void paintTile(final Graphics g, final int index)
    {
        // Screen position is camera pixels plus tile position plus the camera offset.
        final int x = (GameCanvas.camera.posX >> 8) + GameCanvas.tileX[index] + GameCanvas.cameraOffsetX2;
        final int y = (GameCanvas.camera.posY >> 8) + GameCanvas.tileY[index] + GameCanvas.cameraOffsetY2;
        if (GameCanvas.tileLayer[index] >= 0)
        {
            GameCanvas.sprites[GameCanvas.tileLayer[index]].draw(g, GameCanvas.tileSpriteIndex[index], x, y, 0);
            return;
        }
        Sprite2 sprite;
        if ((sprite = GameCanvas.itemSprites2[GameCanvas.tileSpriteIndex[index]]).layer > 2)
        {
            sprite.draw(g);
        }
    }

    public static int writeShort(final byte[] buf, int pos, final short value)
    {
        // Little-endian: 0x1234 is written as 0x34 then 0x12. Returns the index after the last
        // byte written.
        buf[pos++] = (byte)(value & 0xFF);
        buf[pos++] = (byte)(value >>> 8 & 0xFF);
        return pos;
    }

    public static int writeInt(final byte[] buf, int pos, final int value)
    {
        // Little-endian, low byte first; returns pos + 4.
        buf[pos++] = (byte)(value & 0xFF);
        buf[pos++] = (byte)(value >>> 8 & 0xFF);
        buf[pos++] = (byte)(value >>> 16 & 0xFF);
        buf[pos++] = (byte)(value >>> 24 & 0xFF);
        return pos;
    }
    
    private static int writeByteArray(final byte[] buf, final int pos, final byte[] data)
    {
        // null is written as length 0, the same as an empty array.
        if (data == null)
        {
            return writeShort(buf, pos, (short)0);
        }
        final int length = data.length;
        // A two-byte little-endian length prefix, then the raw bytes. buf needs room for length +
        // 2 bytes from pos.
        final int afterLength = writeShort(buf, pos, (short)length);
        System.arraycopy(data, 0, buf, afterLength, length);
        return afterLength + length;
    }

    public static short readShort(final byte[] buf, int pos)
    {
        // Reverses writeShort. The high byte carries the sign, so 0xFF 0xFF reads as -1.
        return (short)((buf[pos++] & 0xFF) | (buf[pos] & 0xFF) << 8);
    }

    static
    {
        GameCanvas.actionCodes = new int[] { 3, 7, 9, 11, 14, 53, 54 };
    }
}
