/*
 * Drives options, pausing on hideNotify, progress reset, the settings record and Exit on one
 * booted game. Tests run in name order, and each begins on the main menu the one before left, so
 * renaming a test reorders the chain. State is read and set through Phone's reflection on
 * GameCanvas statics.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.*;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.junit.*;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Options, pause on hideNotify, the record store and Exit. One boot, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.toMainMenu();
    }

    /**
     * True when the bytes loadLabel builds for menu item id item equal text table entry text.
     */
    static boolean label(int item, int text) throws Exception {
        return Arrays.equals((byte[]) Phone.call("loadLabel", item), (byte[]) Phone.call("getText", text));
    }

    static boolean flag(String f) throws Exception { return (Boolean) Phone.get(f); }

    @Test
    public void a_optionToggles() throws Exception {
        Phone.choose(3);
        // Sound starts off because Phone.toMainMenu answers no to the sound question.
        assertTrue("sound off shows 8", label(7, 8));
        Phone.choose(7);
        assertTrue(flag("soundEnabled"));
        assertTrue(label(7, 7));
        boolean vib = flag("vibrationEnabled");
        Phone.choose(9);
        assertEquals(!vib, flag("vibrationEnabled"));
        // Trace: vib false, so now on, so text 9; vib true, so now off, so text 10.
        assertTrue(label(9, vib ? 10 : 9));
        // Difficulty cycles 0, 1, 2: from 2 the next is (2 + 1) % 3 = 0, shown as text 11 + 0.
        int next = (Phone.num("difficulty") + 1) % 3;
        Phone.choose(11);
        assertEquals(next, Phone.num("difficulty"));
        assertTrue(label(11, 11 + next));
        Phone.press(Phone.RIGHT_SOFT);
        assertSame(Phone.get("mainMenu"), Phone.get("currentMenu"));
    }

    @Test
    public void b_hideNotifyPausesShowResumes() throws Exception {
        // Headless has no audio line: a stand-in player records the calls.
        final List<String> calls = new ArrayList<String>();
        // Any int-returning call answers Player.STARTED so the game sees music playing; other
        // calls return null.
        Phone.set("currentPlayer", Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
            (o, m, a) -> { calls.add(m.getName()); return m.getReturnType() == int.class ? (Object) Player.STARTED : null; }));
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // Taking the display from the canvas makes the emulator call the canvas's hideNotify.
        display.setCurrent(new Form("x"));
        // Polls up to 100 × 10 ms, about one second.
        for (int i = 0; i < 100 && !flag("paused"); i++) Thread.sleep(10);
        assertTrue(flag("paused"));
        assertNull("sound stopped", Phone.get("currentPlayer"));
        assertTrue(calls.contains("stop"));
        display.setCurrent((Displayable) Phone.canvas);
        Phone.frames(6); // onResume blocks keys for 5 frames
        assertFalse(flag("paused"));
    }

    @Test
    public void c_resetProgress() throws Exception {
        Phone.set("unlockedLevels", 4);
        Phone.set("money", 700);
        Phone.choose(3);
        Phone.choose(14);
        // Item 14 opens a yes/no dialog with message 20.
        Phone.confirm(20);
        assertEquals(24, Phone.screen());
        assertEquals(23, Phone.num("messageTextId"));
        assertEquals(1, Phone.num("unlockedLevels"));
        assertEquals(0, Phone.num("money"));
        Phone.frames(11); // keys are blocked for 10 frames
        Phone.press('5');
        assertEquals("message closed", 2, Phone.screen());
        Phone.press(Phone.RIGHT_SOFT);
        assertSame(Phone.get("mainMenu"), Phone.get("currentMenu"));
    }

    @Test
    public void d_recordStoreKeepsProgress() throws Exception {
        // up[1] is checked after the load, so syncSettings(false) must fill this same array.
        byte[] up = (byte[]) Phone.get("upgradeLevels");
        Phone.set("unlockedLevels", 5);
        Phone.set("savedSprites", new byte[] {7, 8});
        Phone.set("savedLevel", (byte) 3);
        up[1] = 2;
        // true writes the record and false reads it; the fields are clobbered in between so the
        // restored values can only come from storage.
        Phone.call("syncSettings", true);
        Phone.set("unlockedLevels", 1);
        Phone.set("savedSprites", null);
        Phone.set("savedLevel", (byte) -1);
        up[1] = 0;
        Phone.call("syncSettings", false);
        assertEquals(5, Phone.num("unlockedLevels"));
        assertEquals(3, Phone.num("savedLevel"));
        assertArrayEquals(new byte[] {7, 8}, (byte[]) Phone.get("savedSprites"));
        assertEquals(2, up[1]);
    }

    @Test
    public void e_exitStoresAndDestroys() throws Exception {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // No syncSettings here, so a 6 in the record can only come from the Exit path.
        Phone.set("unlockedLevels", 6); // not stored yet
        Phone.choose(5);
        assertEquals(31, Phone.num("dialogMessage"));
        Phone.press(Phone.UP);
        // FIRE skips Phone.press, whose frame waits would stall up to 20 s each once frames stop.
        Phone.game.getMethod("keyPressed", int.class).invoke(Phone.canvas, Phone.FIRE);
        // Polls up to 300 × 10 ms for the current MIDlet to change.
        for (int i = 0; i < 300 && MIDletBridge.getCurrentMIDlet() == midlet; i++) Thread.sleep(10);
        assertTrue(flag("exitRequested"));
        assertTrue("destroyed", (Boolean) Phone.get(MIDlet.class, midlet, "destroyed"));
        RecordStore rs = RecordStore.openRecordStore("Chuk", false);
        // Byte 2 of the first record must hold the 6 set above.
        assertEquals("stored on exit", 6, rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId())[2]);
    }
}
