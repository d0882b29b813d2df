import javax.microedition.midlet.MIDlet;

public class GloftCHUK extends MIDlet
{
	public static final long _id = 0xFFFFFFFFFFFFFFFFl;
    public static String url;
    private GameCanvas game;
    private static GloftCHUK instance;

    public static GloftCHUK getInstance()
    {
        return instance;
    }

	public GloftCHUK()
	{
	    // Set before GameCanvas is built, so getInstance works during its construction.
	    instance = this;
	    this.game = new GameCanvas();
	}

    public void startApp() {
	    this.game.activate();
    }

    public void pauseApp()  {

    }

    /**
     * MIDlet lifecycle callback; any pending URL is attempted before the canvas's
     * teardown, and notifyDestroyed always runs last.
     */
    public void destroyApp(boolean unconditional)
    {
        // Open the pending URL, if any, before shutting down
        if ((url != null) && (url.length() > 2))
        {
            try
            {
                // Failures are swallowed so the shutdown below still happens.
                platformRequest(url);
            }
            catch (Exception ignored)
            {
            }
        }
        GameCanvas.shutdown();
        notifyDestroyed();
    }
}
