import static org.junit.Assert.*;

import org.junit.Test;

/** The "yes" answer to the boot sound question (needs its own boot). */
public class StartupYesTest {
    @Test
    public void yesTurnsSoundOn() throws Exception {
        Phone.start();
        assertTrue(Phone.waitFor(5, 15000));
        Phone.press(Phone.UP);
        assertEquals("focus on yes", 0, Phone.num("menuSelection"));
        assertFalse((Boolean) Phone.get("soundEnabled"));
        Phone.press(Phone.FIRE);
        assertTrue("title", Phone.waitFor(1, 5000));
        assertTrue("yes turns sound on", (Boolean) Phone.get("soundEnabled"));
    }
}
