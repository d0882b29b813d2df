import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Runs the MIDlet JAR in MicroEmulator's headless mode, presses the phone's keys on the canvas
 * and reads the game's state. The MIDlet lives in the emulator's own class loader, so its
 * classes are reached by reflection.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static Class<?> game;
    static Object canvas;

    static synchronized void start() throws Exception {
        if (game != null && MIDletBridge.getCurrentMIDlet() != null) {
            return;
        }
        final String jar = System.getProperty("midlet.jar", "target/chuk-1.0.0-midlet.jar");
        Thread emulator = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--rms", "memory", jar});
            }
        });
        emulator.setDaemon(true);
        emulator.start();
        long end = System.currentTimeMillis() + 30000;
        while ((canvas == null) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            Object midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null) {
                game = midlet.getClass().getClassLoader().loadClass("GameCanvas");
                canvas = get("instance");
            }
        }
    }

    static Class<?> type(String name) throws Exception {
        return game.getClassLoader().loadClass(name);
    }

    static Object get(String field) throws Exception {
        return get(game, null, field);
    }

    static Object get(Class<?> type, Object owner, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(owner);
    }

    static int num(String field) throws Exception {
        return ((Number) get(field)).intValue();
    }

    static void set(String field, Object value) throws Exception {
        Field f = game.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Calls a static GameCanvas method on the game thread's terms: between two frames. */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : game.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void frames(int n) throws Exception {
        int start = num("animTick");
        long end = System.currentTimeMillis() + 20000;
        while (num("animTick") < start + n && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
    }

    static void press(int key) throws Exception {
        Method pressed = game.getMethod("keyPressed", int.class);
        Method released = game.getMethod("keyReleased", int.class);
        pressed.invoke(canvas, key);
        frames(2);
        released.invoke(canvas, key);
        frames(2);
    }

    static int screen() throws Exception {
        return num("currentScreen");
    }

    /** The RGB of a part of the screen as the phone shows it. */
    static int[] pixels(int x, int y, int w, int h) {
        int[] rgb = new int[w * h];
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, w, x, y, w, h);
        return rgb;
    }

    /** Waits until the game shows the screen, at most the given number of milliseconds. */
    static boolean waitFor(int screen, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (screen() != screen && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return screen() == screen;
    }

    /** Boots, answers "no" to the sound question and passes the title to the main menu. */
    static void toMainMenu() throws Exception {
        start();
        assertTrue(waitFor(5, 20000));
        press(FIRE);
        assertTrue(waitFor(1, 5000));
        for (int i = 0; i < 200 && num("loadProgress") != -2; i++) {
            frames(1);
        }
        press('5');
        assertTrue(waitFor(2, 5000));
    }

    static int focused() throws Exception {
        return ((int[]) get("currentMenu"))[num("menuSelection")] & 0xFFFF;
    }

    /** DOWN until the menu item with this id has the focus, then FIRE. */
    static void choose(int id) throws Exception {
        for (int i = 0; i < 12 && focused() != id; i++) {
            press(DOWN);
        }
        assertEquals(id, focused());
        press(FIRE);
    }

    /** The yes/no dialog with this message: confirm (the top row). */
    static void confirm(int message) throws Exception {
        assertTrue(waitFor(5, 2000));
        assertEquals(message, num("dialogMessage"));
        press(UP);
        press(FIRE);
    }
}
