import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The game itself: its canvas and frame loop, the reader of its packed resources, and the state
 * that LevelMap, GameObject and SpriteAnimation share.
 */
public class BinaryReader
    extends GameCanvas
    implements Runnable
{
    public static final int UNIT = 12;
    public static final int SMALL_UNIT = 8;

    /**
     * The sprite pack: a two-byte slot count, slotCount four-byte offsets, then the sets, each
     * offset counted from the end of that header.
     */
    public static byte[] data;
    public static int slotCount;
    public static int[] dataOffsets;
    /**
     * Cursor of readShort, readShortLittleEndian and readUnsignedByte.
     */
    public static int readPos;
    /**
     * Images by index, each read from the PNG named after it; 0 and 1 are the sprite sheets.
     */
    public static Image[] images = new Image[31];
    /**
     * The view's top-left in map pixels, so that sprites scroll with the map.
     */
    public static int offsetX;
    public static int offsetY;
    public static int levelId;
    public static int gameMode;
    public static int screenType;
    public static boolean[] flags = new boolean[20];
    public static int objectCount;
    public static int playerCount;
    public static int playerIndex;
    public static GameObject player;
    public static int areaCount;

    private static final int FRAME_MILLIS = 50;
    /**
     * Pixels the view moves a frame while a direction key is held.
     */
    private static final int SCROLL_STEP = 4;
    /**
     * Sprite layers, painted from 0 up; markers use the top one.
     */
    private static final int LAYERS = 10;

    private LevelMap map;
    private Thread loop;

    public BinaryReader()
    {
        super(true);
    }

    public static short readShort(byte[] buf)
    {
        return (short)(buf[readPos++] << 8 | buf[readPos++] & 0xFF);
    }

    public static short readShortLittleEndian(byte[] buf)
    {
        return (short)(buf[readPos++] & 0xFF | buf[readPos++] << 8);
    }

    public static short readUnsignedByte(byte[] buf)
    {
        return (short)(buf[readPos++] & 0xFF);
    }

    public static byte[] loadResource(String name)
    {
        try
        {
            InputStream in = BinaryReader.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0)
            {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e)
        {
            throw new RuntimeException(name + ": " + e);
        }
    }

    public static void loadImage(int index)
    {
        try
        {
            images[index] = Image.createImage("/" + index + ".png");
        } catch (IOException e)
        {
            throw new RuntimeException(index + ".png: " + e);
        }
    }

    /**
     * Draws a region of sprite sheet 0, or of sheet 1 when secondSheet is set.
     */
    public static void drawSprite(Graphics g, int transform, int srcX, int srcY, int width, int height, int x, int y, int anchor, boolean secondSheet)
    {
        g.drawRegion(images[secondSheet ? 1 : 0], srcX, srcY, width, height, transform, x, y, anchor);
    }

    /**
     * Puts the view on the player within the map; the next updateCamera paints the whole window
     * there.
     */
    public static void finishLoad()
    {
        GameObject focus = gameMode == 3 ? player : LevelMap.objects[playerIndex];
        // Half of the 128 by 149 view.
        LevelMap.targetX = clamp(focus.sprite.x - 64, LevelMap.maxScrollX);
        LevelMap.targetY = clamp(focus.sprite.y - 74, LevelMap.maxScrollYScaled);
        LevelMap.cameraInitialized = false;
    }

    private static int clamp(int value, int max)
    {
        return Math.max(0, Math.min(value, max));
    }

    public void start()
    {
        Display.getDisplay(CMIDlet.midlet).setCurrent(this);
        if (map == null)
        {
            loadSpritePack();
            map = loadMap();
        }
        loop = new Thread(this);
        loop.start();
    }

    public void pause()
    {
        loop = null;
    }

    private static void loadSpritePack()
    {
        data = loadResource("/sprites.bin");
        readPos = 0;
        slotCount = readShort(data);
        dataOffsets = new int[slotCount];
        for (int i = 0; i < slotCount; i++)
        {
            dataOffsets[i] = readShort(data) << 16 | readShort(data) & 0xFFFF;
        }
        loadImage(0);
        loadImage(1);
    }

    /**
     * Loads level levelId of gameMode: its map, collision table, path graph and objects.
     */
    static LevelMap loadMap()
    {
        LevelMap map = new LevelMap();
        map.loadLevel();
        for (int pass = 0; pass <= 8; pass++)
        {
            map.decodeTileSheet(map.levelData, pass);
        }
        map.loadCollisionData();
        map.loadPathGraph();
        map.loadObjects();
        return map;
    }

    public void run()
    {
        Graphics g = getGraphics();
        while (loop == Thread.currentThread())
        {
            long frameStart = System.currentTimeMillis();
            int keys = getKeyStates();
            int dx = ((keys & RIGHT_PRESSED) != 0 ? SCROLL_STEP : 0) - ((keys & LEFT_PRESSED) != 0 ? SCROLL_STEP : 0);
            int dy = ((keys & DOWN_PRESSED) != 0 ? SCROLL_STEP : 0) - ((keys & UP_PRESSED) != 0 ? SCROLL_STEP : 0);
            LevelMap.targetX = clamp(LevelMap.targetX + dx, LevelMap.maxScrollX);
            LevelMap.targetY = clamp(LevelMap.targetY + dy, LevelMap.maxScrollYScaled);
            LevelMap.updateCamera();
            paintFrame(g);
            flushGraphics();
            long rest = FRAME_MILLIS - (System.currentTimeMillis() - frameStart);
            if (rest > 0)
            {
                try
                {
                    Thread.sleep(rest);
                } catch (InterruptedException e)
                {
                    return;
                }
            }
        }
    }

    private void paintFrame(Graphics g)
    {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        offsetX = LevelMap.lastTargetX;
        offsetY = LevelMap.lastTargetY;
        LevelMap.drawMap(g, LevelMap.mapFormat != 2);
        SpriteAnimation[] sprites = sprites();
        for (int layer = 0; layer < LAYERS; layer++)
        {
            for (int i = 0; i < sprites.length; i++)
            {
                if (sprites[i] != null)
                    sprites[i].paintLayer(g, layer);
            }
        }
        for (int i = 0; i < sprites.length; i++)
        {
            if (sprites[i] != null)
                sprites[i].advance();
        }
    }

    /**
     * The sprites of every object, marker and the gameMode 3 player; empty slots stay null.
     */
    private static SpriteAnimation[] sprites()
    {
        GameObject[] objects = LevelMap.objects;
        SpriteAnimation[] sprites = new SpriteAnimation[objects.length + LevelMap.markerCount + 1];
        for (int i = 0; i < objects.length; i++)
        {
            if (objects[i] != null)
                sprites[i] = objects[i].sprite;
        }
        for (int i = 0; i < LevelMap.markerCount; i++)
        {
            sprites[objects.length + i] = LevelMap.markerObjects[i].sprite;
        }
        if (gameMode == 3)
            sprites[sprites.length - 1] = player.sprite;
        return sprites;
    }
}
