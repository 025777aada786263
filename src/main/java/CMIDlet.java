/*
 * Creates one BinaryReader when the application is constructed and forwards the platform's start
 * and pause calls to it; the static midlet field exposes the running instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet
    extends MIDlet
{
    public static CMIDlet midlet;

    public static BinaryReader game = null;

    public CMIDlet()
    {
        midlet = this;
        game = new BinaryReader();
    }

    public void startApp()
    {
        game.start();
    }

    public void pauseApp()
    {
        game.pause();
    }

    public void destroyApp(boolean unconditional)
    {
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
        game = null;
    }
}
