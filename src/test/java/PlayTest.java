/*
 * Plays scripted routes through one running game: start, pause and restart, save and continue,
 * level ends, the ending, movement and failure. Tests run in name order, and each continues from
 * the screen and level the one before left. Positions are kept shifted left by 8, so x 64 reads as
 * 64 << 8 = 16384. The helpers read statics and GameObject fields by reflection and wait on frames
 * rather than fixed sleeps.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Array;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play flows on one running game; each test goes on from where the one before left it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    static int n(String f) throws Exception { return Phone.num(f); }

    /**
     * Reads an int field declared on GameObject from the object held in the static named owner.
     */
    static int sx(String owner, String f) throws Exception {
        return ((Number) Phone.get(Phone.type("GameObject"), Phone.get(owner), f)).intValue();
    }

    /**
     * The key stays down for up to frames frames, but is released early once play leaves screen 4,
     * for example at the exit or a pause.
     */
    static void hold(int k, int frames) throws Exception {
        Phone.game.getMethod("keyPressed", int.class).invoke(Phone.canvas, k);
        for (int i = 0; i < frames && Phone.screen() == 4; i++) Phone.frames(1);
        Phone.game.getMethod("keyReleased", int.class).invoke(Phone.canvas, k);
    }

    /** Screen 10 loads the level; a key starts it on screen 4. */
    static void enterLevel(int level) throws Exception {
        assertTrue(Phone.waitFor(10, 3000));
        assertEquals(level, n("levelIndex"));
        // '5' is retried up to 40 times, each press taking four frames, until loading lets play
        // start.
        for (int i = 0; i < 40 && Phone.screen() == 10; i++) Phone.press('5');
        assertEquals(4, Phone.screen());
    }

    /** Waits for play (gameState 0) after an intro page; FIRE turns text pages (gameState 4). */
    static void play() throws Exception {
        for (int i = 0; i < 200 && n("gameState") != 0; i++) {
            if (n("gameState") == 4) Phone.press(Phone.FIRE); else Phone.frames(1);
        }
        assertEquals(0, n("gameState"));
    }

    /** Into the exit, then both pages of the results tally (DOWN turns the page). */
    static void finishLevel() throws Exception {
        hold(Phone.RIGHT, 80);
        assertEquals(25, Phone.screen());
        for (int page = 0; page < 2; page++) {
            // resultsStep 20 marks a finished tally; each page gets up to 400 frames.
            for (int i = 0; i < 400 && n("resultsStep") < 20; i++) Phone.frames(1);
            assertTrue("tally done", n("resultsStep") >= 20);
            // Only the first page is turned; callers act on the second with FIRE or RIGHT_SOFT.
            if (page == 0) Phone.press(Phone.DOWN);
        }
    }

    /**
     * RIGHT_SOFT opens pause screen 6; item 0 asks message 34, and the game passes screen 11
     * before the menu.
     */
    static void quitToMenu() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(6, Phone.screen());
        Phone.choose(0);
        Phone.confirm(34);
        assertTrue(Phone.waitFor(11, 1000) && Phone.waitFor(2, 5000));
    }

    static int pickups() throws Exception {
        int alive = 0;
        // The count and the array are read again each round; the type field is a byte, hence the
        // boxed (byte) 4 comparison.
        for (int i = 0; i < n("activeSpriteCount"); i++) {
            Object s = Array.get(Phone.get("activeSprites"), i);
            if (s != null && Phone.get(Phone.type("GameObject"), s, "type").equals((byte) 4)) alive++;
        }
        return alive;
    }

    @Test
    public void t1_pauseMenuResumesRestartsAndQuits() throws Exception {
        Phone.toMainMenu();
        Phone.choose(1);  // New game, no save yet
        Phone.press(Phone.FIRE);
        enterLevel(0);
        play();
        // Six frames of RIGHT reach the first pickup from the start point.
        hold(Phone.RIGHT, 6);
        assertEquals(1, n("pickupCount"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(30);
        Phone.frames(5);
        assertEquals("resume returns to play", 4, Phone.screen());
        // LEFT_SOFT opens the same pause menu; item 40 is restart.
        Phone.press(Phone.LEFT_SOFT);
        Phone.choose(40);
        Phone.confirm(41);
        enterLevel(0);  // reloaded from the snapshot
        play();
        // The restart counts one attempt and resets the pickup count, the three pickup sprites and
        // the start x.
        assertEquals(1, n("attempts"));
        assertEquals(0, n("pickupCount"));
        assertEquals(3, pickups());
        assertEquals(64 << 8, sx("activeActor", "x"));
        quitToMenu();
        assertSame(Phone.get("mainMenu"), Phone.get("currentMenu"));
    }

    @Test
    public void t2_newGameOverASaveAsksThenStartsLevel0() throws Exception {
        assertEquals(0, n("savedLevel"));  // saved at level 0's start
        Phone.choose(1);
        // With a save present, New game asks first with message 24, then shows screen 14.
        Phone.confirm(24);
        assertEquals(14, Phone.screen());
        assertEquals(-1, n("savedLevel"));  // progress wiped
        assertEquals(1, n("unlockedLevels"));
        Phone.press(Phone.FIRE);
        enterLevel(0);
        assertEquals(110, n("gameState"));  // the intro page
        Phone.press('0');
        assertEquals("a page not seen before is not skippable", 110, n("gameState"));
        play();
    }

    @Test
    public void t3_levelEndTalliesThenTheNextLevelLoads() throws Exception {
        finishLevel();
        assertEquals(2, n("pickupCount"));  // difficulty 0: time 1000 + 2 pickups x 10 + first try 500 + full health 500
        assertEquals(2020, n("score"));
        // Money equals score because t2's wipe left it at 0.
        assertEquals(2020, n("money"));
        assertEquals(1, n("savedLevel"));
        Phone.press(Phone.FIRE);  // no "next" after level 0: shop
        assertTrue(Phone.waitFor(12, 1000));
        for (int i = 0; i < 40 && Phone.screen() == 12; i++) Phone.press('5');
        // Waits up to 60 frames for shopState 0 before asking for the next level.
        for (int i = 0; i < 60 && n("shopState") != 0; i++) Phone.frames(1);
        Phone.press(Phone.RIGHT_SOFT);  // next
        enterLevel(1);
        play();
    }

    @Test
    public void t4_continueAfterARestartRestoresTheSavedLevel() throws Exception {
        // Moving and taking a pickup changes the live level, so the restore below has something to
        // undo.
        hold(Phone.RIGHT, 6);
        quitToMenu();
        byte[] saved = (byte[]) Phone.get("savedSprites");
        Phone.call("syncSettings", true);  // restart: cold statics, load
        // Clobbers the saved fields so the load alone must bring back level 1 and its snapshot.
        Phone.set("savedLevel", (byte) -1);
        Phone.set("savedSprites", null);
        Phone.call("syncSettings", false);
        assertEquals(1, n("savedLevel"));
        assertArrayEquals(saved, (byte[]) Phone.get("savedSprites"));
        Phone.choose(2);  // Continue
        assertTrue(Phone.waitFor(10, 1000));
        for (int i = 0; i < 40 && n("screenTicks") < 14; i++) Phone.frames(1);
        Phone.frames(2);  // step 14 (the load and restore) has run; step 15 waits for a key
        assertArrayEquals("restored = saved", saved, (byte[]) Phone.call("serializeSprites"));
        enterLevel(1);
        play();
        assertEquals(0, n("pickupCount"));
        assertEquals(3, pickups());
        assertEquals(64 << 8, sx("activeActor", "x"));
    }

    @Test
    public void t5_lastLevelExitLeadsToTheEnding() throws Exception {
        finishLevel();
        // Finishing level 1 already points levelIndex at 2; it is moved on to 8.
        assertEquals(2, n("levelIndex"));
        Phone.set("levelIndex", 8);  // load the last level instead
        Phone.press(Phone.RIGHT_SOFT);  // next
        enterLevel(8);
        play();
        hold(Phone.RIGHT, 80);
        assertEquals(100, Phone.screen());
        // Reaching the ending clears the save to -1.
        assertEquals(-1, n("savedLevel"));
        for (int i = 0; i < 60 && Phone.screen() == 100; i++) Phone.press('5');
        assertTrue(Phone.waitFor(2, 5000));
    }

    @Test
    public void t6_playerMovesCameraFollowsPickupCountsIntroSkips() throws Exception {
        Phone.choose(1);  // no save after the ending
        Phone.press(Phone.FIRE);
        enterLevel(0);
        assertEquals(110, n("gameState"));
        Phone.press('0');  // page seen before: skippable
        play();
        int x = sx("activeActor", "x");
        hold(Phone.RIGHT, 6);
        assertTrue(sx("activeActor", "x") > x);
        assertEquals(1, n("pickupCount"));
        int y = sx("activeActor", "y"), camY = sx("camera", "y");
        // Holding UP for 45 frames must climb at least 80 << 8. Camera y grows as the player's y
        // shrinks, so their sum >> 8 is the player's row on screen, checked to lie between 0 and
        // 208.
        hold(Phone.UP, 45);
        int top = (sx("camera", "y") + sx("activeActor", "y")) >> 8;
        assertTrue(sx("activeActor", "y") <= y - (80 << 8));
        assertTrue("camera follows up", sx("camera", "y") > camY);
        assertTrue("player in view", top > 0 && top < 208);
    }

    @Test
    public void t7_aNewLevelOpensOnItsFirstTextPage() throws Exception {
        quitToMenu();
        Phone.choose(77);  // Select level
        // Item 79 picks level 1; a save exists, so dialog 27 confirms the switch.
        Phone.choose(79);  // level 1
        Phone.confirm(27);
        enterLevel(1);
        // Level 1 opens on text page 0 in gameState 4, not on the intro page 110 that level 0
        // showed.
        assertEquals(4, n("gameState"));
        assertEquals(0, n("introPage"));
        play();
    }

    @Test
    public void t8_theEnemyFailsTheLevelAndAKeyRetriesIt() throws Exception {
        int attempts = n("attempts");
        // Walking LEFT for 60 frames meets the enemy and shows the failure message, gameState 11.
        hold(Phone.LEFT, 60);
        assertEquals(11, n("gameState"));  // the failure message
        Phone.frames(8);
        Phone.press('5');
        enterLevel(1);
        play();
        // The retry counts one more attempt and puts the player back at x 64.
        assertEquals(attempts + 1, n("attempts"));
        assertEquals(64 << 8, sx("activeActor", "x"));
    }
}
