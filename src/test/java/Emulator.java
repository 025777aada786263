import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Runs CMIDlet in MicroEmulator without a display, as org.microemu.app.Headless does, and reads
 * what it shows.
 */
class Emulator
{
    static void start()
    {
        if (CMIDlet.midlet == null)
            Headless.main(new String[] {"--appclassloader", "system", "CMIDlet"});
        waitFor(() -> LevelMap.cameraInitialized);
        // Lets the first frame reach the screen.
        sleep(200);
    }

    static MIDletAccess midlet()
    {
        return MIDletBridge.getMIDletAccess();
    }

    /**
     * Presses or releases the key of a game action, as the emulator's keypad does.
     */
    static void key(int gameAction, boolean pressed)
    {
        DisplayAccess display = midlet().getDisplayAccess();
        int keyCode = CMIDlet.game.getKeyCode(gameAction);
        if (pressed)
            display.keyPressed(keyCode);
        else
            display.keyReleased(keyCode);
    }

    /**
     * Holds a direction key until the view has moved as far as asked, then lets the frames after
     * it be painted.
     */
    static void scroll(int gameAction, BooleanSupplier until)
    {
        key(gameAction, true);
        waitFor(until);
        key(gameAction, false);
        sleep(200);
    }

    static void waitFor(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        } catch (InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * The colour the emulator's screen shows at a point of the canvas.
     */
    static int pixel(int x, int y)
    {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay)DeviceFactory.getDevice().getDeviceDisplay();
        Rectangle canvas = display.getDisplayPaintable();
        return rgb(display.getDisplayImage(), canvas.x + x, canvas.y + y);
    }

    static int rgb(Image image, int x, int y)
    {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }
}
