/**
 * One object of a level: its kind, hit points, route and sprite.
 */
public class GameObject
{
    public int type;
    public int subtype;
    public int hp;
    public int maxHp;
    public boolean needsPath;
    public int spawnIndex;
    public int objectIndex;
    public SpriteAnimation sprite;
    public boolean targetable;
    public short[] pathX;
    public short[] pathY;
    public short pathLength;

    /**
     * Reads one record at BinaryReader.readPos; index becomes objectIndex.
     */
    public GameObject(byte[] data, short index)
    {
        this(data);
        objectIndex = index;
    }

    /**
     * Reads one record at BinaryReader.readPos: bytes type, subtype, sequence, layer, sprite set
     * and targetable (1 is true), then shorts x and y.
     */
    public GameObject(byte[] data)
    {
        type = BinaryReader.readUnsignedByte(data);
        subtype = BinaryReader.readUnsignedByte(data);
        int sequence = BinaryReader.readUnsignedByte(data);
        int layer = BinaryReader.readUnsignedByte(data);
        int set = BinaryReader.readUnsignedByte(data);
        targetable = BinaryReader.readUnsignedByte(data) == 1;
        int x = BinaryReader.readShort(data);
        initSprite(sequence, layer, set, x, BinaryReader.readShort(data));
    }

    public GameObject(int type, int subtype, int sequence, int layer, byte set, int x, int y)
    {
        this.type = type;
        this.subtype = subtype;
        initSprite(sequence, layer, set & 0xFF, x, y);
    }

    private void initSprite(int sequence, int layer, int set, int x, int y)
    {
        sprite = new SpriteAnimation(sequence);
        sprite.x = x;
        sprite.y = y;
        sprite.layer = (byte)layer;
        // Loading a set moves BinaryReader.readPos into the sprite pack; the record stream
        // continues where it was.
        int pos = BinaryReader.readPos;
        sprite.load(set);
        BinaryReader.readPos = pos;
    }

    /**
     * Drops the sprite; with unloadSet its set is unloaded too.
     */
    public void releaseSprite(boolean unloadSet)
    {
        if (unloadSet)
            SpriteAnimation.unload(sprite.setIndex);
        sprite = null;
    }
}
