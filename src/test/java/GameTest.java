import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CMIDlet running level 0 in MicroEmulator. Each test that scrolls puts the view back at the map's
 * top-left, where screen and map pixels agree.
 */
public class GameTest
{
    static final int GRASS = 0x30A030;
    static final int WALL = 0x808080;
    static final int SAND = 0xD0C080;

    @BeforeClass
    public static void startGame()
    {
        Emulator.start();
    }

    @Test
    public void showsTheMapAndObjectsWhereLevelZeroPutsThem()
    {
        // The player at 60, 60 puts the view at the map's top-left.
        assertEquals(GRASS, Emulator.pixel(4, 4));
        // Row 10, columns 8 to 12.
        assertEquals(SAND, Emulator.pixel(66, 84));
        // The type 2 object at 100, 40: 16 by 16 above its bottom centre, from sheet 0.
        assertEquals(0x2060FF, Emulator.pixel(100, 30));
        // The type 5 object at 40, 120 on set 12: 24 by 24 from sheet 1, little-endian sources.
        assertEquals(0xA0A0A0, Emulator.pixel(30, 98));
    }

    @Test
    public void heldDirectionKeysScrollAndPaintTheNewTiles()
    {
        Emulator.scroll(Canvas.RIGHT, () -> LevelMap.lastTargetX >= 48);
        int viewX = LevelMap.lastTargetX;
        // The wall in column 20 (x 160 to 167) was right of the first view.
        assertEquals(WALL, Emulator.pixel(164 - viewX, 20));
        assertEquals(GRASS, Emulator.pixel(156 - viewX, 20));
        Emulator.scroll(Canvas.LEFT, () -> LevelMap.lastTargetX == 0);
        assertEquals(0, LevelMap.targetX);
        assertEquals(SAND, Emulator.pixel(66, 84));
    }

    @Test
    public void pauseStopsTheLoopAndStartResumesWithoutLoading() throws Exception
    {
        GameObject[] objects = LevelMap.objects;
        Emulator.midlet().pauseApp();
        Emulator.sleep(200);
        Emulator.key(Canvas.DOWN, true);
        Emulator.sleep(300);
        assertEquals(0, LevelMap.lastTargetY);
        Emulator.midlet().startApp();
        Emulator.waitFor(() -> LevelMap.lastTargetY > 0);
        Emulator.key(Canvas.DOWN, false);
        assertSame(objects, LevelMap.objects);
        Emulator.scroll(Canvas.UP, () -> LevelMap.lastTargetY == 0);
    }
}
