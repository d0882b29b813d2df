// GameObject: one game object (player, pickup, door, trigger, zone, UI or script shape) placed in
// the world in 8.8 fixed point and drawn from a Sprite sheet (GameObject.spriteArray[sheet]).
// GameCanvas owns the lists; an object removes itself by setting type = 0.
import javax.microedition.lcdui.Graphics;

public class GameObject
{
    // ---- shared state read and written by GameCanvas ----
    public static Sprite[] spriteArray;            // = GameCanvas.sprites; slots may be null
    public static GameObject cellSprite;
    public static GameObject camera;             // = GameCanvas.camera: negated view origin, 8.8
    public static int health = 100, maxHealth = 100, damage, power, armorLevel;
    public static int coins, keys, score, combo, lives, phase, pauseTimer = -1;
    public static int scrollX, scrollY;
    public static int nextId = 1000;               // above every level row id
    public static int spawnCount, spawnKind = 192, spawnOffsetX, spawnOffsetY;
    public static int savedProgress, savedCheckpoint;
    public static GameObject playerSprite, pinnedSprite, mainPlayer, companion, currentCompanion;
    public static GameObject grabbed, riding, target, marker, heroObject, autoController, focused;
    public static int[] playerAnchor;
    public static int playerMode, activeCount;
    public static boolean stormMode;
    public static int[][] heroAnimTable = new int[1][5];
    public static int[] removedIds = new int[16];
    public static int removedCount;
    // camera zones (level record m = 5): id and left, top, right, bottom in 8.8
    public static int zoneCount;
    public static int[] zoneIds = new int[64];
    public static int[] boundsLeft = new int[64], boundsTop = new int[64];
    public static int[] boundsRight = new int[64], boundsBottom = new int[64];
    public static GameObject boundActor, boundOwner;  // camera clamped to zone boundOwner.params[3]
    public static int scrollDirection = -1;        // 0..3 = locked direction, -1 = none
    public static int motionMode;

    // ---- the object ----
    public int id;
    public byte type;                              // 0 = dead, removed by GameCanvas
    public int sheet;
    public int x, y;                               // world position, 8.8
    public int offX, offY;                         // 8.8, subtracted when drawing
    public int direction;                          // 0 right, 1 left; added to base animations
    public int anim, frame, prevFrame;
    public int[] params;                           // record arguments and counters, >= 22
    public int flags;                              // 1/2 mirror, 0x10000 script/tile owned, ...
    public byte layer = 6;                         // draw priority, set by GameCanvas
    public boolean visible = true;
    public int drawMode;
    public int mode;
    public boolean frozen, open;
    public GameObject linked, attached, heldObject;
    public int variant;

    private int animTime;                          // ticks spent on the current anim-frame
    private boolean animEnded;                     // the animation wrapped on the last step
    private boolean scripted;                         // a script page drives the object (22..23)
    private boolean done;                          // door or trigger already fired
    private boolean inZone;                        // camera zone: the player was inside
    private int lastStep = Integer.MIN_VALUE;      // GameCanvas.animTick of the last step
    private int status, plane, option;             // setState / setLayer / setParam values

    private static final int STEP = 2 << 8;        // player speed: 2 px per frame
    private static final int SAVED_PARAMS = 22;

    /** The camera: position 0,0, no sheet. */
    public GameObject()
    {
        params = new int[SAVED_PARAMS];
        sheet = -1;
        id = -1;
    }

    /** x, y in pixels; params is copied. No side effects (restore builds throwaway objects). */
    public GameObject(byte type, int[] params, int sheet, int x, int y, int id)
    {
        this.type = type;
        this.sheet = sheet;
        this.x = x << 8;
        this.y = y << 8;
        this.id = id;
        int n = params == null ? 0 : params.length;
        this.params = new int[n > SAVED_PARAMS ? n : SAVED_PARAMS];
        if (n > 0)
        {
            System.arraycopy(params, 0, this.params, 0, n);
        }
    }

    // ---- per frame ----

    /** Behaviour and animation (actives, statics, tiles, shop sprites). */
    public void update()
    {
        step();
    }

    /** The player's per-frame update; also for script-bound objects and shapes. */
    public void tick()
    {
        step();
    }

    /** The per-frame step from GameCanvas.updatePage. */
    public void advance()
    {
        step();
    }

    // Callers reach an object through up to three of the hooks in one frame; it runs once.
    private void step()
    {
        if (lastStep == GameCanvas.animTick)
        {
            return;
        }
        lastStep = GameCanvas.animTick;
        if (!scripted && type > 0)
        {
            behave();
        }
        animate();
    }

    private void behave()
    {
        GameObject player = GameCanvas.activeActor;
        boolean touch = player != null && player != this && player.type == 2 && !player.scripted
                && overlaps(getPixelBounds(), player.getPixelBounds());
        switch (type)
        {
        case 2:
            if (this == player)
            {
                control();
                if (health <= 0)
                {
                    // The level is failed: the message, then a retry at full health.
                    health = maxHealth;
                    damage = 0;
                    GameCanvas.showFailMessage(64);
                }
            }
            break;
        case 4:                                    // pickup: params[0] = value
            if (touch)
            {
                GameCanvas.pickupCount += params[0] > 0 ? params[0] : 1;
                type = 0;
            }
            break;
        case 6:                                    // door: params[0] != 0 = locked
            if (touch && !done && params[0] == 0)
            {
                done = true;
                GameCanvas.enterScene(params[1], 0, 0, 0);
            }
            break;
        case 10:                                   // enemy: touching it costs params[1] health
            if (touch)
            {
                health -= params[1] > 0 ? params[1] : 1;
                damage += params[1] > 0 ? params[1] : 1;
            }
            break;
        case 100:                                  // page trigger: params[0] = page id
            if (touch && !done)
            {
                done = true;
                GameCanvas.enterPage(params[0]);
            }
            break;
        case 101:
            updateZone(player);
            break;
        default:
            break;
        }
    }

    // The player: held keys move it 2 px a frame; it faces the last horizontal direction.
    private void control()
    {
        if (GameCanvas.gameState == 110)
        {
            return;                                // a cutscene page is running
        }
        int held = GameCanvas.heldKeys;
        if ((held & 0x1010) != 0)
        {
            x -= STEP;
            direction = 1;
        }
        else if ((held & 0x2040) != 0)
        {
            x += STEP;
            direction = 0;
        }
        if ((held & 0x404) != 0)
        {
            y -= STEP;
        }
        else if ((held & 0x900) != 0)
        {
            y += STEP;
        }
        if (GameCanvas.mapWidth > 0 && GameCanvas.mapHeight > 0)
        {
            x = clamp(x, 8 << 8, (GameCanvas.mapWidth * 16 - 8) << 8);
            y = clamp(y, 16 << 8, (GameCanvas.mapHeight * 16) << 8);
        }
        setAnim(direction);
    }

    // Camera zone (static type 101): while the player stands inside zone params[3] of the
    // tables, the camera is clamped to it; params[1] = locked scroll direction + 1 (0 = none),
    // params[2] = motionMode.
    private void updateZone(GameObject player)
    {
        int zone = params[3];
        if (player == null || zone < 0 || zone >= zoneCount)
        {
            return;
        }
        boolean in = player.x >= boundsLeft[zone] && player.x <= boundsRight[zone]
                && player.y >= boundsTop[zone] && player.y <= boundsBottom[zone];
        if (in && !inZone)
        {
            boundActor = player;
            boundOwner = this;
            scrollDirection = params[1] - 1;
            motionMode = params[2];
        }
        else if (!in && inZone && boundOwner == this)
        {
            clearZone();
        }
        inZone = in;
    }

    private static void clearZone()
    {
        boundActor = null;
        boundOwner = null;
        scrollDirection = -1;
        motionMode = 0;
    }

    private void animate()
    {
        prevFrame = frame;
        animEnded = false;
        Sprite s = getSheet();
        if (s == null || anim < 0 || anim >= s.animCount)
        {
            return;
        }
        int base = s.frameBase[anim];
        int n = s.frameBase[anim + 1] - base;
        if (n <= 0)
        {
            return;
        }
        if (frame < 0 || frame >= n)
        {
            frame = 0;
        }
        int ticks = s.animTicks[base + frame] & 0xFF;
        if (++animTime >= (ticks < 1 ? 1 : ticks))
        {
            animTime = 0;
            if (++frame >= n)
            {
                frame = 0;
                animEnded = true;
            }
        }
    }

    /** True right after the current animation has played through once. */
    public boolean isAnimEnded()
    {
        return animEnded;
    }

    /** Selects an animation; the current one is not restarted. */
    public void setAnim(int a)
    {
        if (a == anim)
        {
            return;
        }
        anim = a;
        frame = 0;
        prevFrame = 0;
        animTime = 0;
        animEnded = false;
    }

    public void setAction(int a)
    {
        setAnim(a);
    }

    /** Script messages: 22 = a script page takes control, 23 = gives it back. */
    public void handleEvent(int event, int p1, int p2)
    {
        if (event == 22)
        {
            scripted = true;
        }
        else if (event == 23)
        {
            scripted = false;
        }
    }

    public void sendCommand(int c)
    {
    }

    /** Applies a new animation at once (after setAnim from a script). */
    public void refresh()
    {
        prevFrame = frame;
    }

    public void init()
    {
        if (type == 2)
        {
            clearZone();                           // new level: no camera zone yet
        }
    }

    public void reset()
    {
        reset(0);
    }

    public void reset(int s)
    {
        status = s;
        scripted = false;
        if (type == 2)
        {
            setAnim(direction);
        }
    }

    public void setMode(int m)
    {
        mode = m;
    }

    public void setDirection(int d)
    {
        direction = d;
    }

    public void setState(int s)
    {
        status = s;
    }

    public void setLayer(int l)
    {
        plane = l;
    }

    public void setParam(int p)
    {
        option = p;
    }

    /** World pixel point at (dx, dy) from the object. */
    public int[] getAnchor(int dx, int dy)
    {
        return new int[] { (x >> 8) + dx, (y >> 8) + dy };
    }

    // ---- drawing ----

    public Sprite getSheet()
    {
        if (spriteArray == null || sheet < 0 || sheet >= spriteArray.length)
        {
            return null;
        }
        return spriteArray[sheet];
    }

    public void draw(Graphics g)
    {
        Sprite s = getSheet();
        if (s == null)
        {
            return;
        }
        int cx = camera == null ? 0 : camera.x;
        int cy = camera == null ? 0 : camera.y;
        s.drawAnimFrame(g, anim, frame, ((x + cx - offX) >> 8) + GameCanvas.viewLeft,
                ((y + cy - offY) >> 8) + GameCanvas.viewTop, flags & ~0x10000);
    }

    /** HUD overlay hook (paintHud); no overlay is drawn. */
    public void drawOverlay(Graphics g, int a, int b, int c)
    {
    }

    /** Speech bubble hook; no bubble is drawn. */
    public void drawBubble(Graphics g, int textId, int w, int h)
    {
    }

    // ---- rectangles {left, top, right, bottom}, right/bottom inclusive ----

    /** World box in pixels: the current sheet frame, else 16x16 centred on x, bottom at y. */
    public int[] getPixelBounds()
    {
        int[] r = new int[4];
        int px = x >> 8;
        int py = y >> 8;
        Sprite s = getSheet();
        if (s != null && anim >= 0 && anim < s.animCount)
        {
            int i = s.frameBase[anim] + frame;
            if (frame >= 0 && i < s.frameBase[anim + 1])
            {
                int dx = (flags & 1) != 0 ? -s.offsetsX[i] : s.offsetsX[i];
                int dy = (flags & 2) != 0 ? -s.offsetsY[i] : s.offsetsY[i];
                s.computeBounds(r, s.animFrames[i], px + dx, py + dy, flags & 3);
                if (r[2] > r[0] && r[3] > r[1])
                {
                    return r;
                }
            }
        }
        r[0] = px - 8;
        r[1] = py - 15;
        r[2] = px + 7;
        r[3] = py;
        return r;
    }

    /** World box in 8.8 (mission areas, camera limits). */
    public int[] getRect()
    {
        int[] r = getPixelBounds();
        for (int i = 0; i < 4; i++)
        {
            r[i] <<= 8;
        }
        return r;
    }

    public static boolean overlaps(int[] a, int[] b)
    {
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    public static boolean overlaps(int px, int py, int[] r)
    {
        return px >= r[0] && px <= r[2] && py >= r[1] && py <= r[3];
    }

    /** The pixel box touches the camera view (208 x clipHeight). */
    public static boolean isInView(int[] box)
    {
        int left = camera == null ? 0 : -(camera.x >> 8);
        int top = camera == null ? 0 : -(camera.y >> 8);
        return box[2] >= left && box[0] < left + 208 && box[3] >= top && box[1] < top + GameCanvas.clipHeight;
    }

    private static int clamp(int v, int lo, int hi)
    {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    // ---- save / restore ----
    // Entry: id (u16 LE), type, then x, y, flags (s32 LE), direction, anim (u16), frame, mode,
    // done, n, then n params (s32 LE): 110 bytes in all for n = 22.

    public int serialize(byte[] buf, int off)
    {
        int p = GameCanvas.writeShort(buf, off, (short) id);
        buf[p++] = type;
        p = GameCanvas.writeInt(buf, p, x);
        p = GameCanvas.writeInt(buf, p, y);
        p = GameCanvas.writeInt(buf, p, flags);
        buf[p++] = (byte) direction;
        p = GameCanvas.writeShort(buf, p, (short) anim);
        buf[p++] = (byte) frame;
        buf[p++] = (byte) mode;
        buf[p++] = (byte) (done ? 1 : 0);
        buf[p++] = (byte) SAVED_PARAMS;
        for (int i = 0; i < SAVED_PARAMS; i++)
        {
            p = GameCanvas.writeInt(buf, p, params[i]);
        }
        return p - off;
    }

    /** off is just after the id and type; returns the data bytes read. */
    public int deserialize(byte[] buf, int off)
    {
        int p = off;
        x = GameCanvas.readInt(buf, p);
        y = GameCanvas.readInt(buf, p + 4);
        flags = GameCanvas.readInt(buf, p + 8);
        p += 12;
        direction = buf[p++];
        anim = GameCanvas.readShort(buf, p);
        p += 2;
        frame = buf[p++] & 0xFF;
        prevFrame = frame;
        animTime = 0;
        mode = buf[p++];
        done = buf[p++] != 0;
        int n = buf[p++] & 0xFF;
        for (int i = 0; i < n; i++, p += 4)
        {
            if (i < params.length)
            {
                params[i] = GameCanvas.readInt(buf, p);
            }
        }
        return p - off;
    }
}
