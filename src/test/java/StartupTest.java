/*
 * Checks boot through the sound question and title, the main menu's hide and disable flags, cursor
 * skipping and wrapping, and the unlock code. The tests run in name order on one boot that a_
 * performs itself, so later tests rely on the menu it reaches. Keys go through the emulator's
 * DisplayAccess, each followed by two frames.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start-up, the main menu's visibility rules and cursor, and the unlock code. One boot, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest {
    /**
     * An item counts as OFF only when both the 0x10000 and 0x80000 bits are set, the disabled and
     * not selectable flags of RulesTest's menus.
     */
    static final int HIDDEN = 0x20000, OFF = 0x90000;

    /**
     * Raw entry: the low 16 bits are the id, the higher bits the flags.
     */
    static int item(int i) throws Exception { return ((int[]) Phone.get("mainMenu"))[i]; }

    /** Waits for the title's "press any key" step (updateIntroLoading sets loadProgress = -2 there). */
    static void waitPrompt() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (Phone.num("loadProgress") != -2 && System.currentTimeMillis() < end) Phone.frames(1);
        assertEquals(-2, Phone.num("loadProgress"));
    }

    /**
     * Presses a key through the emulator's display, as the phone does. Phone.press calls keyPressed by
     * Method.invoke, which on JDK 17 fails after ~15 presses (NoClassDefFoundError, reported).
     */
    static void key(int code) throws Exception {
        org.microemu.DisplayAccess d = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
        d.keyPressed(code);
        // Two frames after each event let the game thread handle it before the next.
        Phone.frames(2);
        d.keyReleased(code);
        Phone.frames(2);
    }

    /** Moves the cursor and returns the item index it lands on. */
    static int move(int key) throws Exception { key(key); return Phone.num("menuSelection"); }

    @Test
    public void a_bootSoundNoTitleToMainMenu() throws Exception {
        // start returns as soon as the canvas exists, so screen 0 is still showing.
        Phone.start();
        assertEquals(0, Phone.screen());
        assertTrue("sound question", Phone.waitFor(5, 15000));
        // Focus begins on no; FIRE answers it, which turns sound off.
        assertEquals("focus starts on no", 1, Phone.num("menuSelection"));
        key(Phone.FIRE);
        assertTrue("title", Phone.waitFor(1, 5000));
        assertFalse("no turns sound off", (Boolean) Phone.get("soundEnabled"));
        waitPrompt();
        key('5');
        assertTrue("main menu", Phone.waitFor(2, 5000));
        assertSame(Phone.get("mainMenu"), Phone.get("currentMenu"));
    }

    @Test
    public void b_mainMenuRulesWithoutSave() throws Exception {
        assertEquals(-1, Phone.num("savedLevel"));
        assertEquals(1, Phone.num("unlockedLevels"));
        assertEquals(2, item(2) & 0xFFFF);
        assertEquals("continue hidden", HIDDEN, item(2) & HIDDEN);
        assertEquals("level select disabled", OFF, item(3) & OFF);
        assertEquals("more games shown", 0, item(4) & HIDDEN);
        assertEquals(1, Phone.num("menuSelection"));
        assertEquals("down skips 2 and 77, lands on 61", 4, move(Phone.DOWN));
        assertEquals(1, move(Phone.UP));
    }

    @Test
    public void c_cursorWrapsAndSkipsHiddenShop() throws Exception {
        // UP from index 1 wraps to the last index, 9.
        assertEquals("up wraps to Exit", 9, move(Phone.UP));
        assertEquals("down wraps to New game", 1, move(Phone.DOWN));
        move(Phone.DOWN);
        assertEquals("Options", 5, move(Phone.DOWN));
        assertEquals("shop 59 hidden", HIDDEN, item(6) & HIDDEN);
        // Index 6 is hidden, so DOWN goes from 5 straight to 7.
        assertEquals("down skips 59", 7, move(Phone.DOWN));
        assertEquals("up skips 59", 5, move(Phone.UP));
        assertEquals(4, move(Phone.UP));
        assertEquals(1, move(Phone.UP));
    }

    @Test
    public void d_unlockCodeOpensAllLevels() throws Exception {
        // The code is typed on the main menu, each key taking four frames.
        for (char c : "*1397*".toCharArray()) key(c);
        assertEquals(15, Phone.num("unlockedLevels"));
        assertEquals(0, Phone.num("savedLevel"));
        assertEquals(100000, Phone.num("money"));
        assertSame(Phone.get("mainMenu"), Phone.get("currentMenu"));
        assertEquals("continue shown and selected", 0, item(2) & HIDDEN);
        // The cursor lands on Continue, index 2, which is now shown.
        assertEquals(2, Phone.num("menuSelection"));
        assertEquals("level select enabled", 0, item(3) & OFF);
        assertEquals(3, move(Phone.DOWN));
        key(Phone.FIRE);
        int[] levels = (int[]) Phone.get("levelMenu");
        assertSame(levels, Phone.get("currentMenu"));
        // Every level entry from index 1 up to the last two entries must be shown after the
        // unlock.
        for (int i = 1; i < levels.length - 2; i++) assertEquals("level " + i, 0, levels[i] & HIDDEN);
    }
}
