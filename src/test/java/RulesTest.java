import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Rules under the jobs, checked on the idle main menu (screen 2): the game thread does not touch
 * the pack reader, the text table or the record store there, so the static calls cannot race.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
    @BeforeClass
    public static void toMainMenu() throws Exception {
        Phone.toMainMenu();
    }

    @Test(timeout = 30000)
    public void menuFlags() throws Exception {
        // 1: vibration toggle, disabled; 2: difficulty, hidden; 3: difficulty, not selectable;
        // 4: difficulty; soft keys: none (back) / 54 = choose the selected item
        int[] menu = {60, 9 | 0x10000, 11 | 0x20000, 11 | 0x80000, 11, 60, 54};
        boolean vib = (Boolean) Phone.get("vibrationEnabled");
        int level = Phone.num("difficulty");
        try {
            Phone.call("loadMenu", menu, 2); // asking for the hidden item moves the cursor on
            assertEquals(4, Phone.num("menuSelection"));
            assertEquals("visible items (drawn)", 3, Phone.num("visibleItemCount"));
            assertEquals("selectable items", 2, Phone.num("selectableItemCount"));
            Phone.press(Phone.DOWN);
            assertEquals("wraps onto the disabled item", 1, Phone.num("menuSelection"));
            Phone.press(Phone.FIRE);
            Phone.press(Phone.LEFT_SOFT);
            Phone.press(Phone.RIGHT_SOFT);
            assertEquals("a disabled item cannot be chosen", vib, Phone.get("vibrationEnabled"));
            assertEquals(2, Phone.screen());
            Phone.press(Phone.UP);
            assertEquals("skips not selectable and hidden", 4, Phone.num("menuSelection"));
            Phone.press(Phone.FIRE);
            assertEquals((level + 1) % 3, Phone.num("difficulty"));

            // nothing selectable: loading must not spin, keys choose nothing
            int[] none = {60, 11 | 0x80000, 11 | 0x20000, 60, 60};
            Phone.call("loadMenu", none, 1);
            assertEquals(0, Phone.num("selectableItemCount"));
            assertEquals(1, Phone.num("visibleItemCount"));
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
            assertEquals((level + 1) % 3, Phone.num("difficulty"));
            assertEquals(1, Phone.num("menuSelection"));
        } finally {
            Phone.set("difficulty", level);
            Phone.call("loadMenu", Phone.get("mainMenu"), 1);
        }
    }

    /** Entries of a pack file as the build wrote it: u16 LE count, count x u32 LE offsets, data. */
    static byte[][] pack(String name) throws Exception {
        DataInputStream in = new DataInputStream(new FileInputStream("src/main/resources/" + name));
        int count = Integer.reverseBytes(in.readUnsignedShort() << 16);
        int[] off = new int[count];
        for (int i = 0; i < count; i++) off[i] = Integer.reverseBytes(in.readInt());
        byte[][] entries = new byte[count - 1][];
        for (int i = 0; i < count - 1; i++) {
            entries[i] = new byte[off[i + 1] - off[i]];
            in.readFully(entries[i]);
        }
        in.close();
        return entries;
    }

    @Test
    public void packReader() throws Exception {
        byte[][] d1 = pack("d1"); // font, font, three empty entries, 362 bytes
        assertTrue(d1.length == 6 && d1[2].length == 0 && d1[0].length > 0);
        for (boolean preload : new boolean[] {true, false}) {
            assertEquals(Boolean.TRUE, Phone.call("loadResource", "/d1", preload));
            // 7 calls per mode: Phone.call breaks after 15 calls of one method (see the report)
            for (int i : new int[] {-1, 0, 1, 2, 4, 5, 6}) {
                byte[] got = (byte[]) Phone.call("readResource", i);
                boolean none = i < 0 || i >= d1.length || d1[i].length == 0;
                String at = "preload " + preload + " entry " + i;
                if (none) assertNull(at, got);
                else assertArrayEquals(at, d1[i], got);
            }
        }
    }

    @Test
    public void saveRoundTrip() throws Exception {
        byte[] upgrades = (byte[]) Phone.get("upgradeLevels");
        byte[] want = new byte[upgrades.length];
        for (int i = 0; i < want.length; i++) want[i] = (byte) (i % 3);
        byte[] snapshot = {1, 2, 3, -4, 5};
        for (byte slot : new byte[] {3, -1}) {
            Phone.set("vibrationEnabled", false);
            Phone.set("unlockedLevels", 5);
            Phone.set("difficulty", 2);
            Phone.set("savedLevel", slot);
            Phone.set("savedSprites", snapshot);
            Phone.set("savedMoney", 1234); // the record stores the snapshot (snapshotStats) of money
            System.arraycopy(want, 0, upgrades, 0, want.length);
            Phone.call("syncSettings", true);

            Phone.set("vibrationEnabled", true);
            Phone.set("unlockedLevels", 1);
            Phone.set("difficulty", 0);
            Phone.set("savedLevel", (byte) 7);
            Phone.set("savedSprites", null);
            Phone.set("savedMoney", 0);
            Phone.set("money", 0);
            Arrays.fill(upgrades, (byte) 0);
            Phone.call("syncSettings", false);

            String at = "slot " + slot;
            assertEquals(at, false, Phone.get("vibrationEnabled"));
            assertEquals(at, 5, Phone.num("unlockedLevels"));
            assertEquals(at, 2, Phone.num("difficulty"));
            assertEquals(at, slot, Phone.num("savedLevel"));
            if (slot != -1) assertArrayEquals(at, snapshot, (byte[]) Phone.get("savedSprites"));
            assertEquals(at, 1234, Phone.num("money"));
            assertArrayEquals(at, want, (byte[]) Phone.get("upgradeLevels"));
        }
        // back to a fresh profile
        Phone.set("vibrationEnabled", true);
        Phone.set("unlockedLevels", 1);
        Phone.set("difficulty", 0);
        Phone.set("savedMoney", 0);
        Phone.set("money", 0);
        Arrays.fill(upgrades, (byte) 0);
        Phone.call("syncSettings", true);
    }

    @Test
    public void textOutOfRange() throws Exception {
        short[][] offsets = (short[][]) Phone.get("textOffsets");
        short[] table = offsets[0];
        int n = table.length - 1; // ids 0 .. n-1
        StringBuilder chars = new StringBuilder();
        for (char c = 32; c < 127; c++) chars.append(c);
        assertEquals(chars.toString(), new String((byte[]) Phone.call("getText", 436), "ISO-8859-1"));
        assertArrayEquals(new byte[] {' '}, (byte[]) Phone.call("getText", -1));

        // the same table with one empty entry appended as id n (the data is unchanged)
        short[] longer = Arrays.copyOf(table, n + 2);
        longer[n + 1] = table[n];
        offsets[0] = longer;
        try {
            assertNull("empty entry", Phone.call("getText", n));
        } finally {
            offsets[0] = table;
        }
        assertArrayEquals("past the last id", new byte[] {' '}, (byte[]) Phone.call("getText", n));
        assertArrayEquals(new byte[] {' '}, (byte[]) Phone.call("getText", n + 1));
    }
}
