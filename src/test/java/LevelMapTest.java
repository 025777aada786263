/*
 * Loads levels through BinaryReader.loadMap after setting the static gameMode and levelId it
 * reads, then checks the static state that LevelMap, GameObject and SpriteAnimation leave behind,
 * sometimes by painting into off-screen images and sampling pixels. All state is static and
 * shared, so every test loads its own level first rather than relying on what an earlier test
 * left.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * LevelMap's loaders and queries on the shipped level 0 and the files in src/test/resources, with
 * the game started and then paused so that its frame loop leaves the shared state alone.
 */
public class LevelMapTest
{
    @BeforeClass
    public static void startAndPause()
    {
        // Returns only once the first level's camera is set, so the sprite pack and images 0 and 1
        // are already loaded for every later loadMap.
        Emulator.start();
        Emulator.midlet().pauseApp();
        // Gives a frame that is already running time to end before the tests start changing the
        // shared statics.
        Emulator.sleep(200);
    }

    static LevelMap load(int gameMode, int levelId)
    {
        // loadMap takes no arguments; these two statics choose which files it reads.
        BinaryReader.gameMode = gameMode;
        BinaryReader.levelId = levelId;
        return BinaryReader.loadMap();
    }

    @Test
    public void eachGameModeReadsItsOwnFiles()
    {
        // gameMode: map width of its level file, objects in its objects file.
        int[][] expected = {{40, 7}, {24, 8}, {20, 7}, {40, 4 + 14}, {40, 1}};
        // Each row is indexed by gameMode, so mode 3, for example, expects a 40-tile-wide map and
        // 18 objects.
        for (int mode = 0; mode < expected.length; mode++)
        {
            load(mode, 0);
            assertEquals("gameMode " + mode, expected[mode][0], LevelMap.mapWidthTiles);
            assertEquals("gameMode " + mode, expected[mode][1], BinaryReader.objectCount);
        }
    }

    @Test
    public void formatTwoMapDrawsItsTileListWithoutTheBackBuffer()
    {
        load(2, 0);
        assertEquals(3, LevelMap.visibleTileCount);
        // Samples the centre of the 8-pixel cell in column 2, row 1, which is pixel 20, 12.
        assertEquals(0x8000FF, drawFormatTwo(2 * 8 + 4, 8 + 4));
        assertEquals(0x00FF80, drawFormatTwo(5 * 8 + 4, 3 * 8 + 4));
        // Cells of 255 are not drawn.
        assertEquals(0x000000, drawFormatTwo(100, 100));
    }

    @Test
    public void mapWithFewerCellsThanSheetTilesCutsTheLastTile()
    {
        // l1.bin is 2x2 cells; 3.png holds 5 tiles, and the map uses id 4.
        load(0, 1);
        // Tile id 4 is looked up through tileToImageIndex, and the colour is sampled at the centre
        // of its cut image.
        assertEquals(0x805020, Emulator.rgb(LevelMap.tileImages[LevelMap.tileToImageIndex[4]], 4, 4));
    }

    @Test
    public void flaggedLevelUsesImages29And30AndL1col()
    {
        LevelMap map = load(0, 3);
        assertEquals(29, map.mapImageIndex);
        assertEquals(0xFF4000, Emulator.rgb(LevelMap.tileImages[LevelMap.tileToImageIndex[0]], 4, 4));
        assertEquals(0x0080FF, drawFormatTwo(2 * 8 + 4, 8 + 4));
        // Compares the whole collision table byte for byte with the file the flag chooses.
        assertArrayEquals(BinaryReader.loadResource("/l1col.bin"), LevelMap.collisionTypes);
        assertEquals(1, LevelMap.isSolidAt(4, 4));
    }

    static int drawFormatTwo(int x, int y)
    {
        // Moves the view back to the top-left and clears cameraInitialized, so the next
        // updateCamera positions the view afresh, as finishLoad arranges after a load.
        LevelMap.targetX = 0;
        LevelMap.targetY = 0;
        LevelMap.cameraInitialized = false;
        LevelMap.updateCamera();
        // 128 by 149 is the view size that finishLoad halves when it centres on the player.
        Image screen = Image.createImage(128, 149);
        // A new Graphics draws in black, so this gives a black background that shows wherever the
        // map leaves cells undrawn.
        screen.getGraphics().fillRect(0, 0, 128, 149);
        // False is the value paintFrame passes when mapFormat is 2.
        LevelMap.drawMap(screen.getGraphics(), false);
        return Emulator.rgb(screen, x, y);
    }

    @Test
    public void levelZeroObjectsFollowTheirTypeRules()
    {
        LevelMap map = load(0, 0);
        GameObject[] objects = LevelMap.objects;
        assertEquals(1, BinaryReader.playerCount);
        assertEquals(800, objects[0].maxHp);
        assertEquals(300, objects[1].hp);
        // One player counted: type 2 gets 32 hit points; subtype 5 is a switch.
        assertEquals(32, objects[2].hp);
        assertFalse(objects[2].needsPath);
        assertEquals(1, LevelMap.switchObjCount);
        assertEquals(2, LevelMap.switchObjIndices[0]);
        assertEquals(256, objects[4].hp);
        // spawnIndex selects the object's marker, and the marker's objectIndex, 5, points back at
        // the object.
        GameObject marker = LevelMap.markerObjects[objects[5].spawnIndex];
        assertEquals(1, LevelMap.markerCount);
        assertEquals(5, marker.objectIndex);
        assertEquals(objects[5].sprite.x, marker.sprite.x);
        assertEquals(2, marker.sprite.sequenceIndex);
        assertEquals(4, objects[6].subtype);
        assertEquals(0, objects[6].sprite.sequenceIndex);
        assertTrue(objects[6].sprite.loop);

        assertEquals(1, BinaryReader.areaCount);
        assertEquals(40, LevelMap.objRadius[0]);
        assertTrue(LevelMap.objActive[0]);
        assertEquals(2, LevelMap.objKind[0]);
        assertArrayEquals(new short[] {230, 250}, LevelMap.objSubX[0]);
        assertEquals(245, LevelMap.objSubUnits[0][0].sprite.y);

        // The assertions after this show that unloading clears the object array and markers, and
        // frees the sprite set that only the type 5 object used.
        map.unloadObjects();
        assertNull(LevelMap.objects);
        assertEquals(0, LevelMap.markerCount);
        // Set 12 is the type 5 object's alone.
        assertNull(SpriteAnimation.srcX[12]);
    }

    @Test
    public void objectRulesDependOnOrderAndGameMode()
    {
        load(1, 0);
        GameObject[] objects = LevelMap.objects;
        // The array is longer than the 8 objects the file holds.
        assertEquals(8 + 30, objects.length);
        // Type 0 subtype 3 counts only as the first player.
        assertEquals(2, BinaryReader.playerCount);
        assertEquals(300, objects[3].hp);
        assertEquals(400, objects[4].hp);
        // Type 2 with other than one player counted, before them or after two.
        assertTrue(objects[0].needsPath);
        assertEquals(128, objects[7].hp);
        assertEquals(1, objects[1].hp);
        assertEquals(256, objects[5].hp);
        assertEquals(0, objects[6].hp);

        LevelMap map = load(3, 0);
        assertEquals(64, LevelMap.objects[2].hp);
        assertArrayEquals(new int[] {2, 3, -1}, LevelMap.specialObjIndices);
        assertEquals(2, map.specialObjCount);
        // The gameMode 3 player stands at the last counted player and the view is put on it.
        GameObject player = BinaryReader.player;
        assertEquals(12, player.type);
        assertEquals(90, player.sprite.x);
        assertEquals(19, player.sprite.sequenceIndex);
        assertEquals(47, player.sprite.setIndex);
        // finishLoad subtracts half the view size from the player's position: 90 − 64 gives 26,
        // which is within maxScrollX and so stays unclamped.
        assertEquals(90 - 64, LevelMap.targetX);
        assertEquals(110 - 74, LevelMap.targetY);
    }

    @Test
    public void isSolidAtClampsIntoTheMap()
    {
        load(0, 0);
        // Rock at x 0 to 23, y 208 to 231; water at the bottom-right corner.
        assertEquals(1, LevelMap.isSolidAt(-4, 220));
        // Both coordinates are clamped to the last cell, which is water.
        assertEquals(1, LevelMap.isSolidAt(400, 400));
        // The point y −4 is clamped to row 0, which is grass at x 100.
        assertEquals(0, LevelMap.isSolidAt(100, -4));
    }

    @Test
    public void traceLineStopsAtTilesItsFilterNames()
    {
        load(0, 0);
        // From grass west through rock (type 3) to the map edge.
        assertArrayEquals(new int[] {60, 220}, LevelMap.traceLine(60, 220, 0, 220, (byte)-1, false));
        // The trace stops at x 23, the rock's east edge, the first rock pixel it meets going west.
        assertArrayEquals(new int[] {23, 220}, LevelMap.traceLine(60, 220, 0, 220, (byte)0, false));
        assertArrayEquals(new int[] {0, 220}, LevelMap.traceLine(60, 220, 0, 220, (byte)5, false));
        assertArrayEquals(new int[] {23, 220}, LevelMap.traceLine(60, 220, 0, 220, (byte)3, false));
        assertArrayEquals(new int[] {0, 220}, LevelMap.traceLine(60, 220, 0, 220, (byte)1, false));
        // Filter 5 stops at walls (type 1) and water (type 2).
        assertArrayEquals(new int[] {160, 20}, LevelMap.traceLine(100, 20, 250, 20, (byte)5, false));
        assertArrayEquals(new int[] {288, 300}, LevelMap.traceLine(250, 300, 319, 300, (byte)5, false));
    }

    @Test
    public void traceLineRaisesFlag13OnlyAtTheEndPoint()
    {
        load(0, 0);
        // The test sets flag 19 and clears flag 13, so any change in flag 13 comes from traceLine.
        BinaryReader.flags[19] = true;
        BinaryReader.flags[13] = false;
        // This line is cut off by the wall at 160 before reaching its end at 250, so flag 13 stays
        // false.
        LevelMap.traceLine(100, 20, 250, 20, (byte)0, true);
        assertFalse(BinaryReader.flags[13]);
        LevelMap.traceLine(100, 20, 150, 20, (byte)0, true);
        assertTrue(BinaryReader.flags[13]);
    }

    @Test
    public void objectQueriesApplyTheirTypeFilters()
    {
        load(0, 0);
        // Type 2 at 100, 40 and the targetable type 5 at 40, 120.
        assertEquals(2, LevelMap.findObjectAt(100, 35, -1, (byte)0));
        assertEquals(-1, LevelMap.findObjectAt(100, 35, -1, (byte)1));
        assertEquals(4, LevelMap.findObjectAt(40, 110, -1, (byte)1));
        // A skip index of 4 excludes the only object at this point.
        assertEquals(-1, LevelMap.findObjectAt(40, 110, 4, (byte)1));
        assertEquals(-1, LevelMap.findObjectAt(40, 110, -1, (byte)2));
        assertEquals(2, LevelMap.findNearestObject(80, 30, 120, 30, (byte)0, (short)-1));
        assertEquals(-1, LevelMap.findNearestObject(80, 30, 120, 30, (byte)1, (short)-1));
        assertEquals(4, LevelMap.findNearestObject(0, 110, 80, 110, (byte)1, (short)-1));
        // Skip index -1 skips the object at the start point.
        assertEquals(-1, LevelMap.findNearestObject(40, 110, 80, 110, (byte)0, (short)-1));
    }

    @Test
    public void buildPathToRoutesThroughTheGapInTheWall()
    {
        LevelMap map = load(0, 0);
        GameObject walker = LevelMap.objects[0];
        // A clear straight line needs only a single path point, the target itself.
        assertTrue(map.buildPathTo(walker, (short)100, (short)20, (short)140, (short)20));
        assertEquals(1, walker.pathLength);
        assertEquals(140, walker.pathX[0]);

        // The route goes down to y 160 to pass through the gap in the wall, then on to the target.
        assertTrue(map.buildPathTo(walker, (short)100, (short)20, (short)250, (short)40));
        assertEquals(3, walker.pathLength);
        assertArrayEquals(new short[] {150, 176, 250}, java.util.Arrays.copyOf(walker.pathX, 3));
        assertArrayEquals(new short[] {160, 160, 40}, java.util.Arrays.copyOf(walker.pathY, 3));

        // Inside the wall: no region holds the start.
        assertFalse(map.buildPathTo(walker, (short)164, (short)20, (short)250, (short)40));
    }

    @Test
    public void sequenceStopsOnItsLastFrameUnlessItLoops()
    {
        load(0, 0);
        // Set 0, sequence 0: two frames of three ticks.
        SpriteAnimation once = new SpriteAnimation(0);
        once.load(0);
        SpriteAnimation looping = new SpriteAnimation(0);
        looping.load(0);
        looping.loop = true;
        for (int i = 0; i < 5; i++)
        {
            once.advance();
            looping.advance();
        }
        assertTrue(once.isFinished());
        assertFalse(looping.isFinished());
        once.advance();
        looping.advance();
        // The sequence that does not loop stays on frame 1, while the looping one wraps back to
        // frame 0 on the sixth advance.
        assertEquals(1, once.frameIndex);
        assertEquals(0, looping.frameIndex);
    }

    @Test
    public void spritePartIsDrawnInsideTheBoxFindObjectAtTests()
    {
        load(0, 0);
        // With the view offset at zero, map pixels and image pixels coincide.
        BinaryReader.offsetX = 0;
        BinaryReader.offsetY = 0;
        // A new mutable image is white, so every pixel that is not white was painted by the
        // sprite.
        Image screen = Image.createImage(128, 149);
        LevelMap.objects[2].sprite.drawParts(screen.getGraphics(), 0);
        int drawn = 0;
        for (int y = 0; y < 149; y++)
        {
            for (int x = 0; x < 128; x++)
            {
                if (Emulator.rgb(screen, x, y) != 0xFFFFFF)
                {
                    assertEquals(2, LevelMap.findObjectAt(x, y, -1, (byte)0));
                    drawn++;
                }
            }
        }
        // The count of exactly 16 × 16 shows that the whole part was drawn and none of it fell
        // outside the box.
        assertEquals(16 * 16, drawn);
    }
}
