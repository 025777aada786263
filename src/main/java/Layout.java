/**
 * Fixed screen metrics, all computed at class load from BinaryReader's UNIT and SMALL_UNIT sizes;
 * the list row count is 99 divided by UNIT plus two, less two, using integer division, and list
 * height grows with it.
 */
public class Layout
{
    public static final int ROW_SIZE = BinaryReader.UNIT;
    public static final int TEXT_SIZE = BinaryReader.UNIT;
    public static final int COL_SIZE = BinaryReader.UNIT;
    public static final int ICON_SIZE = BinaryReader.SMALL_UNIT;
    public static final int TITLE_SIZE = BinaryReader.UNIT;
    public static final int ITEM_WIDTH = Layout.TITLE_SIZE + 2;
    public static final int ITEM_HEIGHT = 149 - Layout.TEXT_SIZE - 2;
    public static final byte LIST_ROW_COUNT = (byte)(99 / (BinaryReader.UNIT + 2) - 2);
    public static final int LIST_HEIGHT = Layout.LIST_ROW_COUNT * Layout.TEXT_SIZE + 4;
    public static final int LIST_WIDTH = 5 * Layout.TEXT_SIZE + 4;
}
