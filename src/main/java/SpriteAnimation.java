/*
 * Parses per-slot animation tables from BinaryReader's shared byte buffer and steps single sprites
 * through them. load allocates the static tables on first use and parses a slot once, and unload
 * drops it so the next load parses again. Each instance keeps its own slot, sequence, position and
 * tick: advance moves through frames by their delays, and paintLayer draws the current frame only
 * on the sprite's own layer.
 */
import javax.microedition.lcdui.Graphics;

public class SpriteAnimation
{
    /**
     * Static tables indexed first by slot and shared by every instance: source rectangles per
     * part, then per frame its anchor and parts, then per sequence the frame ids and their delays.
     */
    public static short[][] srcX;
    public static short[][] srcY;
    public static byte[][] srcWidth;
    public static byte[][] srcHeight;
    public static short[][] frameX;
    public static short[][] frameY;
    public static byte[][] width;
    public static byte[][] height;
    public static short[][][] partImageIds;
    public static byte[][][] partX;
    public static byte[][][] partY;
    public static short[][][] frameSequence;
    public static byte[][][] frameDelay;
    /**
     * frameIndex is a position in the current sequence, not a frame id, and frameTick counts the
     * advance calls spent on it.
     */
    public int frameIndex;
    public short frameTick;
    public boolean hidden;
    public int y;
    public int x;
    public byte layer;
    public int transform;
    public int sequenceIndex;
    public int setIndex;
    public byte playMode = 1;
    public boolean loop = false;
    public boolean paused = false;

    public SpriteAnimation(int sequenceIndex)
    {
        this.sequenceIndex = sequenceIndex;
        // Forces playMode to 0, overriding its field default of 1; setIndex stays 0 until load is
        // called.
        playMode = 0;
        hidden = false;
        frameTick = 0;
    }

    public void load(int index)
    {
        setIndex = index;
        // The tables are sized from slotCount only on the first call, so index must stay below
        // that first value.
        if (srcX == null)
        {
            srcX = new short[BinaryReader.slotCount][];
            srcY = new short[BinaryReader.slotCount][];
            srcWidth = new byte[BinaryReader.slotCount][];
            srcHeight = new byte[BinaryReader.slotCount][];
            frameX = new short[BinaryReader.slotCount][];
            frameY = new short[BinaryReader.slotCount][];
            width = new byte[BinaryReader.slotCount][];
            height = new byte[BinaryReader.slotCount][];
            partImageIds = new short[BinaryReader.slotCount][][];
            partX = new byte[BinaryReader.slotCount][][];
            partY = new byte[BinaryReader.slotCount][][];
            frameSequence = new short[BinaryReader.slotCount][][];
            frameDelay = new byte[BinaryReader.slotCount][][];
        }
        SpriteAnimation.loadData(index);
    }

    /**
     * A non-null srcX entry means the slot is already parsed. Reading starts slotCount*4+2 bytes
     * past the slot's offset and moves the shared readPos cursor, so fields must be read in stored
     * order: flags, source parts, frames with their parts, then sequences.
     */
    public static void loadData(int index)
    {
        if (srcX[index] != null) return;

        BinaryReader.readPos = BinaryReader.dataOffsets[index] + BinaryReader.slotCount * 4 + 2;

        short flags = BinaryReader.readShort(BinaryReader.data);
        // These bits choose little-endian order only for source x and y; every other short uses
        // readShort.
        boolean littleEndianX = (flags & 1) != 0;
        boolean littleEndianY = (flags & 2) != 0;
        // Flag bit 32 is not used.

        short srcCount = BinaryReader.readShort(BinaryReader.data);
        srcX[index] = new short[srcCount];
        srcY[index] = new short[srcCount];
        srcWidth[index] = new byte[srcCount];
        srcHeight[index] = new byte[srcCount];
        for (int j = 0; j < srcCount; j++)
        {
            if (littleEndianX)
                srcX[index][j] = BinaryReader.readShortLittleEndian(BinaryReader.data);
            else
                srcX[index][j] = BinaryReader.readShort(BinaryReader.data);
            if (littleEndianY)
                srcY[index][j] = BinaryReader.readShortLittleEndian(BinaryReader.data);
            else
                srcY[index][j] = BinaryReader.readShort(BinaryReader.data);
            // Stored as signed bytes; drawParts masks them with 0xFF, so a stored -56 is used as
            // 200.
            srcWidth[index][j] = BinaryReader.data[BinaryReader.readPos++];
            srcHeight[index][j] = BinaryReader.data[BinaryReader.readPos++];
        }

        short frameCount = BinaryReader.readShort(BinaryReader.data);
        frameX[index] = new short[frameCount];
        frameY[index] = new short[frameCount];
        width[index] = new byte[frameCount];
        height[index] = new byte[frameCount];
        partImageIds[index] = new short[frameCount][];
        partX[index] = new byte[frameCount][];
        partY[index] = new byte[frameCount][];

        for (int j = 0; j < frameCount; j++)
        {
            frameX[index][j] = BinaryReader.readShort(BinaryReader.data);
            frameY[index][j] = BinaryReader.readShort(BinaryReader.data);
            width[index][j] = BinaryReader.data[BinaryReader.readPos++];
            height[index][j] = BinaryReader.data[BinaryReader.readPos++];
            short partsPerFrame = BinaryReader.readShort(BinaryReader.data);
            partImageIds[index][j] = new short[partsPerFrame];
            partX[index][j] = new byte[partsPerFrame];
            partY[index][j] = new byte[partsPerFrame];
            for (int k = 0; k < partsPerFrame; k++)
            {
                partImageIds[index][j][k] = BinaryReader.readShort(BinaryReader.data);
                partX[index][j][k] = BinaryReader.data[BinaryReader.readPos++];
                partY[index][j][k] = BinaryReader.data[BinaryReader.readPos++];
            }
        }

        short sequenceCount = BinaryReader.readShort(BinaryReader.data);
        frameSequence[index] = new short[sequenceCount][];
        frameDelay[index] = new byte[sequenceCount][];

        for (int j = 0; j < sequenceCount; j++)
        {
            short framesInSequence = BinaryReader.readShort(BinaryReader.data);
            frameSequence[index][j] = new short[framesInSequence];
            frameDelay[index][j] = new byte[framesInSequence];
            for (int k = 0; k < framesInSequence; k++)
            {
                frameSequence[index][j][k] = BinaryReader.readShort(BinaryReader.data);
                frameDelay[index][j][k] = BinaryReader.data[BinaryReader.readPos++];
            }
        }

    }

    public static void unload(int index)
    {
        // After this, instances on the slot need it loaded again before they draw or advance.
        srcX[index] = null;
        srcY[index] = null;
        srcWidth[index] = null;
        srcHeight[index] = null;
        frameX[index] = null;
        frameY[index] = null;
        width[index] = null;
        height[index] = null;
        partImageIds[index] = null;
        partX[index] = null;
        partY[index] = null;
        frameSequence[index] = null;
        frameDelay[index] = null;
    }

    public void paintLayer(Graphics graphics, int layer)
    {
        // Skipping other layers lets a caller order drawing by passing each layer in turn.
        if (hidden) return;
        if (this.layer != layer) return;
        drawParts(graphics, frameIndex);
    }

    public void drawParts(Graphics graphics, int frame)
    {
        // The sequence maps the current position to a frame id, which indexes the frame tables;
        // each part id then indexes the source tables.
        short frameId = frameSequence[setIndex][sequenceIndex][frameIndex];
        // Each part draws at x - width - offsetX + partX, y - height - offsetY + partY, the box
        // that findObjectAt tests.
        int left = x - (width[setIndex][frameId] & 0xFF) - BinaryReader.offsetX;
        int top = y - (height[setIndex][frameId] & 0xFF) - BinaryReader.offsetY;
        // Iterate parts from last to first
        int k = partImageIds[setIndex][frameId].length - 1;
        while (k >= 0)
        {
            short part = partImageIds[setIndex][frameId][k];
            int dx = left + (partX[setIndex][frameId][k] & 0xFF);
            int dy = top + (partY[setIndex][frameId][k] & 0xFF);
            // The final argument is true only for slots 12 to 16, 18 and 24.
            BinaryReader.drawSprite(graphics, transform, srcX[setIndex][part], srcY[setIndex][part], srcWidth[setIndex][part] & 0xFF, srcHeight[setIndex][part] & 0xFF, dx, dy, 0, setIndex == 15 || setIndex == 16 || setIndex == 12 || setIndex == 18 || setIndex == 24 || setIndex == 14 || setIndex == 13);
            k--;
        }
    }

    public void advance()
    {
        if (hidden) return;

        // A frame stays for as many calls as its delay: with delay 3, ticks go 0, 1, 2, and the
        // call that finds tick 2 moves on and resets the tick. A delay of 0 or 1 moves on every
        // call.
        if (frameTick < frameDelay[setIndex][sequenceIndex][frameIndex] - 1)
        {
            frameTick++;
        } else
        if (!paused)
        {
            if (frameIndex < frameSequence[setIndex][sequenceIndex].length - 1)
            {
                frameIndex++;
                setFrame(frameIndex);
                frameTick = 0;
            } else
            {
                // On the last position without loop nothing changes, which is the state isFinished
                // reports.
                if (loop)
                {
                    frameTick = 0;
                    setFrame(0);
                }
            }
        }
    }

    public void setSequence(int sequenceIndex, int frame)
    {
        this.sequenceIndex = sequenceIndex;
        frameTick = 0;
        // frame is a position in the new sequence and is not range-checked.
        setFrame(frame);
    }

    public boolean isFinished()
    {
        // The sequenceIndex -1 test comes first, so no table is indexed when there is no sequence.
        return sequenceIndex != -1 && !loop && frameIndex >= frameSequence[setIndex][sequenceIndex].length - 1 && frameTick >= frameDelay[setIndex][sequenceIndex][frameIndex] - 1;
    }

    public void setFrame(int frameIndex)
    {
        this.frameIndex = frameIndex;
    }
}
