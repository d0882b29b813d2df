/*
 * Stand-in for the maker's "more games" cross-promotion portal, an advertising service that is not
 * rebuilt here. It paints a plain screen with the caption it is given: select stores the MIDlet's
 * MIDlet-Info-URL attribute in GloftCHUK.url (opened on exit), back closes it. No network.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class Menu {
    private static MIDlet midlet;
    private static String caption = "";
    private static boolean open;

    public static void init(MIDlet owner, Canvas canvas, int width, int height) {
        midlet = owner;
    }

    public static boolean isEnabled() {
        return true;
    }

    public static int getStatus() {
        return 2;
    }

    public static boolean hasNews() {
        return false;
    }

    public static boolean isReady() {
        return false;
    }

    public static void open(String text, int mode) {
        caption = text;
        open = true;
    }

    /** Returns true once the portal is closed and the game takes the screen back. */
    public static boolean processAction(int action) {
        if (action == 25 && midlet != null && midlet.getAppProperty("MIDlet-Info-URL") != null) {
            GloftCHUK.url = midlet.getAppProperty("MIDlet-Info-URL");
        } else if (action == 26) {
            open = false;
        }
        return !open;
    }

    public static void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 208, 208);
        g.setColor(0xFFFFFF);
        g.drawString(caption, 104, 104, Graphics.HCENTER | Graphics.BASELINE);
    }
}
