import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.*;
import org.junit.runners.MethodSorters;

/** Help/About, more games, the shop and level select from the main menu. One boot, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest {
    @BeforeClass
    public static void boot() throws Exception { Phone.toMainMenu(); }


    static void back() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(2, 3000));
        assertSame(Phone.get("mainMenu"), Phone.get("currentMenu"));
    }

    /** The page area of the screen; it holds lines when it is not all the page's colour. */
    static int[] page(String lines) throws Exception {
        int[] rgb = Phone.pixels(20, 24, 140, 170);
        boolean drawn = false;
        for (int c : rgb) drawn |= c != rgb[0];
        assertTrue(lines, drawn);
        return rgb;
    }

    @Test
    public void a_aboutAndHelpPages() throws Exception {
        Phone.choose(4); // before Help, which points the text draws at the page itself
        assertEquals(1, Phone.num("infoMode"));
        int[] first = page("About shows the lines of its first page");
        Phone.press(Phone.RIGHT);
        assertEquals(1 % Phone.num("infoPageCount"), Phone.num("infoPage"));
        assertFalse("the next page shows its own lines", Arrays.equals(first, page("the next page shows lines")));
        back();
        Phone.choose(15);
        assertEquals(23, Phone.screen());
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.num("infoPage"));
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals("wraps to the last of 5 pages", 4, Phone.num("infoPage"));
        back();
    }

    @Test
    public void b_moreGames() throws Exception {
        Phone.choose(61);
        assertEquals(21, Phone.screen());
        back();
        assertEquals(-1, Phone.num("stackTop"));
    }

    @Test
    public void c_shopBuysOnlyWithEnoughMoney() throws Exception {
        Phone.set("unlockedLevels", 2);
        Phone.choose(3); // options and back reload the main menu: the shop shows
        back();
        Phone.choose(59);
        assertTrue(Phone.waitFor(12, 2000));
        Phone.frames(10);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(13, 3000));
        for (int i = 0; i < 200 && Phone.num("shopState") != 0; i++) Phone.frames(1);
        byte[] up = (byte[]) Phone.get("upgradeLevels");
        up[0] = 1; // on sale, price 2000
        Phone.set("money", 1999);
        Phone.press(Phone.FIRE);
        Phone.frames(3);
        assertEquals("no dialog when money is short", 13, Phone.screen());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, up[0]);
        assertEquals(1999, Phone.num("money"));
        Phone.set("money", 2500);
        Phone.set("savedMoney", 2500); // money as a loaded save holds it: live and snapshot
        Phone.press(Phone.FIRE);
        Phone.confirm(382);
        assertEquals(13, Phone.screen());
        assertEquals(2, up[0]);
        assertEquals(500, Phone.num("money"));
        back();
        Phone.call("syncSettings", false); // the stored record has the purchase too
        assertEquals(2, up[0]);
        assertEquals("money stored", 500, Phone.num("money"));
    }

    @Test
    public void d_levelSelectWithSaveConfirmsAndLoads() throws Exception {
        Phone.set("savedLevel", (byte) 0); // a save exists; 2 levels unlocked since c
        Phone.choose(77);
        int[] levels = (int[]) Phone.get("levelMenu");
        assertSame(levels, Phone.get("currentMenu"));
        assertEquals("level 3 hidden", 0x20000, levels[3] & 0x20000);
        Phone.choose(79);
        Phone.confirm(27);
        assertEquals(10, Phone.screen());
        assertEquals(1, Phone.num("levelIndex"));
        for (int i = 0; i < 300 && Phone.num("screenTicks") < 15; i++) Phone.frames(1);
        Phone.press('5');
        assertTrue("level 2 plays", Phone.waitFor(4, 3000));
    }
}
