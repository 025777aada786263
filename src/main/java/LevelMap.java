/*
 * Loads a level's tile grid, object records and region path graph into shared static arrays, and
 * draws the map through a scrolling back buffer. loadLevel reads the map header from levelData and
 * must come before decodeTileSheet, which fills tileMap from the same stream in nine ordered
 * passes. updateCamera then paints newly exposed tile strips into the ring-shaped back buffer, and
 * drawMap copies the visible part to the screen. Collision queries combine per-tile collision
 * bytes with sprite bounding boxes, and findPath, hasPathBetween and buildPathTo use them to turn
 * the region graph into a waypoint list stored on a GameObject.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class LevelMap {

	/**
	 * Target position from the last updateCamera call; drawMap uses it to locate the view inside
	 * the back buffer.
	 */
	public static int lastTargetX = 0;
	public static int lastTargetY = 0;
	/**
	 * Top-left tile column and row of the 17 by 20 tile window currently held in the back buffer.
	 */
	public static int viewCol = 0;
	public static int viewRow = 0;
	/**
	 * Ring-buffer origin: the buffer column (0..16) and row (0..19) where viewCol and viewRow are
	 * painted; updateCamera wraps them back into range after each shift.
	 */
	public static int scrollOffsetX = 0;
	public static int scrollOffsetY = 0;
	public static boolean clipEnabled = false;
	/**
	 * Tile ids by cell, row-major with mapWidthTiles cells per row; filled by decodeTileSheet and
	 * read by drawing and collision code.
	 */
	public static byte[] tileMap;
	public static byte[] rawTileIds;
	/**
	 * One collision byte per tile id: the low five bits mark the tile solid, the top three bits
	 * hold the type returned by extractTileType.
	 */
	public static byte[] collisionTypes;
	public static short mapWidthTiles;
	public static short mapHeightTiles;
	public static short mapFormat;
	public static int mapHeightScaled;
	public static int maxScrollYScaled;
	public static int prevTargetX;
	public static int prevTargetY;
	/**
	 * Pixel offset inside the current tile, updated by the camera and subtracted when drawing a
	 * format-2 map.
	 */
	public static int subTileX;
	public static int subTileY;
	public static int tileColStart;
	public static int tileRowStart;
	public static boolean cameraInitialized = false;
	/**
	 * 136 by 160 pixels, exactly 17 by 20 tiles of 8 pixels; created once in loadLevel and reused
	 * for later levels.
	 */
	public static Image backBuffer = null;
	public static Graphics backGraphics = null;
	public int mapImageIndex = 0;
	public static int tileSheetIndex = 0;
	public static byte[] tileSheetBytes = null;
	/**
	 * Maps a sheet tile id to its slot in cachedTileImages for format-2 maps.
	 */
	public static byte[] imageIndexByTile = null;
	public static Image[] tileImages = null;
	public static Image[] cachedTileImages = null;
	/**
	 * Maps a tile id to its slot in tileImages; -1 until decodeTileSheet has cut that tile.
	 */
	public static short[] tileToImageIndex = null;
	public static int visibleTileCount = 0;
	/**
	 * Parallel arrays with one entry per non-empty cell of a format-2 map: tile id and pixel
	 * position.
	 */
	public static byte[] visibleTileIds = null;
	public static short[] visibleTileX = null;
	public static short[] visibleTileY = null;
	public static short[] colOffsets = null;
	public static short[] rowOffsets = null;
	public short tileImageCount = 0;
	public static int mapPixelWidth;
	public static int mapPixelHeight;
	public static int targetX;
	public static int targetY;
	public static int maxScrollX;
	public static int maxScrollY;
	/**
	 * Cursor into levelData for loadLevel and decodeTileSheet; loadObjects and loadPathGraph use
	 * BinaryReader.readPos instead.
	 */
	public static int readPos;
	public static short[] objPosX;
	public static short[] objPosY;
	public static short[] objRadius;
	public static boolean[] objActive;
	public static boolean[] objLocked;
	public static byte[] objKind;
	public static long lastTickTime;
	public static byte pendingMode;
	public static boolean isDirty;
	public static GameObject[][] objSubUnits;
	public static short[][] objSubX;
	public static short[][] objSubY;
	public static short pendingInput;
	public static GameObject[] objects;
	public static int[] switchObjIndices = new int[5];
	public static int switchObjCount = 0;
	public static GameObject[] spawnSlots = new GameObject[10];
	public static int spawnSlotCount = 0;
	public static GameObject[] markerObjects = new GameObject[21];
	public static int markerCount;
	public static byte gridSize;
	/**
	 * gridSize by gridSize table: entry [from * gridSize + to] is the next region on the route, or
	 * -1 when there is none.
	 */
	public static byte[] nextRegionTable;
	/**
	 * Two bytes per region pair: the exit node in the from-region and the entry node in the next
	 * region.
	 */
	public static byte[] nodeEdges;
	/**
	 * Four shorts per region, tested by findPath as min x, max x, min y, max y.
	 */
	public static short[] nodeBounds;
	public static byte[] nodeCount;
	public static short[][] nodeX;
	public static short[][] nodeY;
	/**
	 * Per region, a count-by-count table whose entry [node * count + target] is read by
	 * tryPathNodes as the next node toward target, or -1.
	 */
	public static byte[][] nextNodeTables;
	/**
	 * (region, node) pairs; 140 shorts hold 70 pairs, matching the 70-entry path buffers used by
	 * buildPathTo.
	 */
	public static short[] pathTrace = new short[140];
	public static short pathTraceLength = 0;
	/**
	 * Room for 15 (region, node) pairs, matching the retry limit in findPath.
	 */
	public static short[] visitedPairs = new short[30];
	/**
	 * Indexed by BinaryReader.levelId; true selects sheet image 30, map image 29 and l1col.bin
	 * instead of 10, 3 and l0col.bin.
	 */
	public static final boolean[] levelFlags = new boolean[]{false, false, false, true, false, true, true};
	public int specialObjCount = 0;
	public static int[] specialObjIndices;
	public byte[] levelData = null;
	public static int maxPixelX;
	public static int maxPixelY;

	public LevelMap() {
		gridSize = 0;
		tileMap = null;
		rawTileIds = null;
	}

	/**
	 * Drops references to map, image, path and collision arrays; the back buffer and the object
	 * arrays are kept.
	 */
	public static void releaseBuffers() {
		tileMap = null;
		rawTileIds = null;
		imageIndexByTile = null;
		tileSheetBytes = null;
		tileToImageIndex = null;
		cachedTileImages = null;
		tileImages = null;
		releasePathData();
		releaseCollisionData();
	}
	/**
	 * Reads one byte at readPos as 0..255 and advances readPos; callers that cast the result back
	 * to byte turn 255 into -1, which the tile loaders treat as an empty cell.
	 */
	public static short readUnsignedByte(byte[] buf) {
		short value = buf[readPos++];
		if(value < 0) {
			value += 256;
		}
		return value;
	}
	// Decodes one of nine slices of the tile map; the last pass also frees the source sheet.
	public void decodeTileSheet(byte[] data, int pass) {
		// Slice bounds for this pass: pass 0 covers the first sixteenth, pass 1 the second
		// sixteenth, pass 2 the second eighth, and passes 3 to 8 each one further eighth up to the
		// end. For 1600 tiles: 0-100, 100-200, 200-400, 400-600, up to 1400-1600. Passes must run
		// from 0 to 8 in order because each reads its bytes sequentially from readPos; any other
		// value leaves start equal to end and reads nothing.
		int totalTiles = mapWidthTiles * mapHeightTiles;
		int start = totalTiles;
		int end = totalTiles;
		switch(pass) {
		case 0:
			start = 0;
			end = totalTiles >> 4;
			break;
		case 1:
			start = totalTiles >> 4;
			end = totalTiles >> 3;
			break;
		case 2:
			start = totalTiles >> 3;
			end = totalTiles >> 2;
			break;
		case 3:
			start = totalTiles >> 2;
			end = totalTiles * 3 >> 3;
			break;
		case 4:
			start = totalTiles * 3 >> 3;
			end = totalTiles >> 1;
			break;
		case 5:
			start = totalTiles >> 1;
			end = totalTiles * 5 >> 3;
			break;
		case 6:
			start = totalTiles * 5 >> 3;
			end = totalTiles * 3 >> 2;
			break;
		case 7:
			start = totalTiles * 3 >> 2;
			end = totalTiles * 7 >> 3;
			break;
		case 8:
			start = totalTiles * 7 >> 3;
			break;
		}
		// Number of 8-pixel tile columns in the map image; tile id n sits at column n % imageCols
		// and row n / imageCols.
		int imageCols = BinaryReader.images[this.mapImageIndex].getWidth() / 8;

		for(int i = start; i < end; ++i) {
			byte tileId = (byte)readUnsignedByte(data);
			// A byte of 255 reads as -1 and leaves the cell unchanged, which is 0 in a freshly
			// allocated tileMap.
			if(tileId != -1) {
				tileMap[i] = tileId;
				// The first time an id appears, an 8x8 image is cut by drawing the whole sheet
				// shifted so that tile lands at the origin. With imageCols 16 and id 35 the sheet is
				// drawn at (-24, -16).
				if(tileToImageIndex[tileId] == -1) {
					tileToImageIndex[tileId] = tileImageCount;
					tileImages[tileImageCount] = Image.createImage(8, 8);
					tileImages[tileImageCount].getGraphics().drawImage(BinaryReader.images[this.mapImageIndex], -(tileId % imageCols * 8), -(tileId / imageCols * 8), Graphics.TOP | Graphics.LEFT);
					++tileImageCount;
				}
			}
		}

		// After the final slice every tile used has been cut, so the map image reference is
		// dropped.
		if(pass == 8) {
			BinaryReader.images[this.mapImageIndex] = null;
		}

	}
	/**
	 * Reads mapWidthTiles * mapHeightTiles tile bytes from data at readPos and builds a flat list
	 * of non-empty tiles plus one cut image per distinct id from the sheet image.
	 */
	public void buildVisibleTiles(byte[] data) {
		int uniqueCount = 0;

		tileSheetIndex = 10;
		if(levelFlags[BinaryReader.levelId]) {
			tileSheetIndex = 30;
		}

		BinaryReader.loadImage(tileSheetIndex);
		int imageCols = BinaryReader.images[tileSheetIndex].getWidth()/8;
		int imageRows = BinaryReader.images[tileSheetIndex].getHeight()/8;
		int sheetTileCount = imageCols * imageRows;
		byte[] usedTileIds = new byte[sheetTileCount];
		imageIndexByTile = new byte[sheetTileCount];

		// usedTileIds starts filled with -1, and -1 cells are skipped below, so the filler never
		// matches a real id.
		for(int i = 0; i < sheetTileCount; ++i) {
			usedTileIds[i] = -1;
			imageIndexByTile[i] = 0;
		}

		int firstUnused = -1;

		for(int i = 0; i < mapWidthTiles * mapHeightTiles; ++i) {
			rawTileIds[i] = (byte)readUnsignedByte(data);
			if(rawTileIds[i] != -1) {
				++visibleTileCount;
				int mismatchCount = 0;

				// An id is new only when it differs from every slot; this scan costs
				// sheetTileCount steps per non-empty cell.
				for(int j = 0; j < sheetTileCount; ++j) {
					if(usedTileIds[j] != rawTileIds[i]) {
						++mismatchCount;
					}
				}

				if(mismatchCount == sheetTileCount) {
					usedTileIds[uniqueCount] = rawTileIds[i];
					++uniqueCount;
				}
			}
		}

		cachedTileImages = new Image[uniqueCount];
		visibleTileIds = new byte[visibleTileCount];
		visibleTileX = new short[visibleTileCount];
		visibleTileY = new short[visibleTileCount];
		// The first pass only counted; the count is reset here and reused as the fill index of the
		// second pass.
		visibleTileCount = 0;

		for(int i = 0; i < mapWidthTiles * mapHeightTiles; ++i) {
			if(rawTileIds[i] != -1) {
				visibleTileIds[visibleTileCount] = rawTileIds[i];
				// Cell index to pixel position: with mapWidthTiles 40, cell 85 is column 5, row 2,
				// giving (40, 16).
				visibleTileX[visibleTileCount] = (short)(i % mapWidthTiles * 8);
				visibleTileY[visibleTileCount] = (short)(i / mapWidthTiles * 8);
				++visibleTileCount;
			}
		}

		colOffsets = new short[mapWidthTiles];
		rowOffsets = new short[mapHeightTiles];

		// Precomputed tile-to-pixel lookups used by drawMap for tileColStart and tileRowStart.
		for(short col = 0; col < mapWidthTiles; ++col) {
			colOffsets[col] = (short)(col * 8);
		}

		for(short row = 0; row < mapHeightTiles; ++row) {
			rowOffsets[row] = (short)(row * 8);
		}

		// Cuts each distinct tile once; imageIndexByTile links the sheet id to its image so
		// drawMap needs no search.
		for(int i = 0; i < uniqueCount; ++i) {
			int imgX = usedTileIds[i] % imageCols * 8;
			int imgY = usedTileIds[i] / imageCols * 8;
			imageIndexByTile[usedTileIds[i]] = (byte)i;
			cachedTileImages[i] = Image.createImage(BinaryReader.images[tileSheetIndex], imgX, imgY, 8, 8, Sprite.TRANS_NONE);
		}

		// The sheet and raw ids are no longer needed once the tiles are cut and the visible list
		// is built.
		BinaryReader.images[tileSheetIndex] = null;
		rawTileIds = null;
	}
	/**
	 * Reads the level's object resource: a counted list of GameObject records, then a counted list
	 * of grouped entries with positions, radius, flags, points and sub-units. Fields are consumed
	 * strictly in file order through BinaryReader.readPos.
	 */
	public void loadObjects() {
		byte[] rawData;

		BinaryReader.flags[16] = false;
		// Resource name depends on gameMode: 1 uses "b", 3 uses "j", 4 uses "s", and every other
		// mode the "l..._team_objs" file.
		if(BinaryReader.gameMode == 1) {
			rawData = BinaryReader.loadResource("/b" + BinaryReader.levelId + "_objs.bin");
		} else if(BinaryReader.gameMode == 3) {
			rawData = BinaryReader.loadResource("/j" + BinaryReader.levelId + "_objs.bin");
		} else if(BinaryReader.gameMode == 4) {
			rawData = BinaryReader.loadResource("/s" + BinaryReader.levelId + "_objs.bin");
		} else {
			rawData = BinaryReader.loadResource("/l" + BinaryReader.levelId + "_team_objs.bin");
		}
		BinaryReader.readPos = 0;
		short numObjects = BinaryReader.readUnsignedByte(rawData);
		// In gameMode 3 objectCount includes 14 extra slots; in gameMode 1 the array gets 30 extra
		// slots that objectCount does not cover.
		BinaryReader.objectCount = BinaryReader.gameMode == 3?numObjects + 14:numObjects;

		if(BinaryReader.gameMode == 3) {
			objects = new GameObject[numObjects + 14];
			specialObjCount = 0;
			specialObjIndices = new int[]{-1, -1, -1};
		} else if(BinaryReader.gameMode == 1) {
			objects = new GameObject[numObjects + 30];
		} else {
			objects = new GameObject[numObjects];
		}

		BinaryReader.playerCount = 0;
		BinaryReader.playerIndex = -1;
		markerCount = 0;
		switchObjCount = 0;

		for(int i = 0; i < numObjects; ++i) {
			// Each GameObject constructor consumes its own record from rawData, so records must be
			// read in this order.
			objects[i] = new GameObject(rawData, (short)i);
			if(objects[i].type == 0) {
				// Type 0 objects are counted as players, except a subtype 3 once one player has
				// already been counted; hit points are 800 for subtype 0, 300 for subtype 3,
				// otherwise 400.
				if(BinaryReader.playerCount <= 0 || objects[i].subtype != 3) {
					++BinaryReader.playerIndex;
					++BinaryReader.playerCount;
				}
				if(objects[i].subtype == 0) {
					objects[i].hp = objects[i].maxHp = 800;
				} else if(objects[i].subtype == 3) {
					objects[i].hp = objects[i].maxHp = 300;
				} else {
					objects[i].hp = objects[i].maxHp = 400;
				}
			} else if(objects[i].type == 2) {
				if(objects[i].subtype != 3) {
					// playerCount here only counts type 0 records earlier in the file, so a type 2
					// record placed before the players sees 0 and gets 128 hit points and
					// needsPath.
					if(BinaryReader.playerCount != 1) {
						objects[i].needsPath = true;
						objects[i].hp = objects[i].maxHp = 128;
					} else {
						objects[i].hp = objects[i].maxHp = 32;
					}
				} else {
					objects[i].hp = 1;
				}
				if(objects[i].subtype == 5) {
					// Subtype 5 indices are collected for later use; switchObjIndices holds five.
					switchObjIndices[switchObjCount++] = i;
				}
			} else if(objects[i].type == 13) {
				objects[i].hp = objects[i].maxHp = 64;
				// specialObjIndices is allocated only in the gameMode 3 branch above, with three
				// slots.
				specialObjIndices[specialObjCount++] = i;
			} else if(objects[i].type == 7) {
				// Each type 7 object gets a companion marker at the same position; spawnIndex and
				// objectIndex link the two in both directions.
				markerObjects[markerCount] = new GameObject(10, 127, 2, 9, (byte)48, objects[i].sprite.x, objects[i].sprite.y);
				objects[i].spawnIndex = markerCount;
				markerObjects[markerCount].objectIndex = i;
				++markerCount;
			} else if(objects[i].type == 5) {
				if(objects[i].subtype == 4 || objects[i].subtype == 5) {
					objects[i].hp = objects[i].maxHp = 256;
				}
			} else if(objects[i].type == 15) {
				// For type 15 the sequence index read from the file is moved into subtype, and the
				// animation restarts at sequence 0, looping.
				objects[i].subtype = objects[i].sprite.sequenceIndex;
				objects[i].sprite.sequenceIndex = 0;
				objects[i].sprite.loop = true;
			}
		}

		if(BinaryReader.gameMode == 3) {
			// In gameMode 3 a separate player object is created at the position of the last
			// counted player, so at least one type 0 record must exist.
			GameObject playerSource = objects[BinaryReader.playerIndex];
			BinaryReader.player = new GameObject(12, 0, 19, 1, (byte)47, playerSource.sprite.x, playerSource.sprite.y);
			BinaryReader.player.sprite.loop = true;
			BinaryReader.player.sprite.paused = false;
		}

		spawnSlotCount = 0;

		for(int i = 0; i < spawnSlots.length; ++i) {
			spawnSlots[i] = null;
		}

		// Second section: per entry x, y and radius as shorts, an active byte (1 means true), a
		// kind byte, a counted list of point pairs, and a counted list of GameObject records.
		BinaryReader.areaCount = BinaryReader.readUnsignedByte(rawData);
		objPosX = new short[BinaryReader.areaCount];
		objPosY = new short[BinaryReader.areaCount];
		objRadius = new short[BinaryReader.areaCount];
		objActive = new boolean[BinaryReader.areaCount];
		objKind = new byte[BinaryReader.areaCount];
		objLocked = new boolean[BinaryReader.areaCount];
		objSubUnits = new GameObject[BinaryReader.areaCount][];
		objSubX = new short[BinaryReader.areaCount][];
		objSubY = new short[BinaryReader.areaCount][];

		for(int i = 0; i < BinaryReader.areaCount; ++i) {
			objPosX[i] = BinaryReader.readShort(rawData);
			objPosY[i] = BinaryReader.readShort(rawData);
			objRadius[i] = BinaryReader.readShort(rawData);
			objActive[i] = BinaryReader.readUnsignedByte(rawData) == 1;
			objKind[i] = (byte)BinaryReader.readUnsignedByte(rawData);
			short count = BinaryReader.readUnsignedByte(rawData);
			objSubX[i] = new short[count];
			objSubY[i] = new short[count];

			for(int j = 0; j < count; ++j) {
				objSubX[i][j] = BinaryReader.readShort(rawData);
				objSubY[i][j] = BinaryReader.readShort(rawData);
			}

			short unitCount = BinaryReader.readUnsignedByte(rawData);
			objSubUnits[i] = new GameObject[unitCount];

			for(int j = 0; j < unitCount; ++j) {
				objSubUnits[i][j] = new GameObject(rawData);
			}
		}

		// playerIndex was last used to place the gameMode 3 player and is reset here before
		// finishLoad.
		BinaryReader.playerIndex = 0;
		BinaryReader.finishLoad();
	}
	public static void releaseCollisionData() {
		collisionTypes = null;
	}
	public static void releasePathData() {
		nodeBounds = null;
		nodeEdges = null;
		nodeCount = null;
		nextRegionTable = null;
		nodeX = null;
		nodeY = null;
		nextNodeTables = null;
	}
	/**
	 * Reads the region graph: gridSize (the region count), gridSize squared node-pair entries,
	 * gridSize squared next-region bytes, then per region a node count, four bounds, node
	 * coordinates and a count-squared next-node table. With gridSize 3 that is 18 pair bytes then
	 * 9 next-region bytes.
	 */
	public void loadPathGraph() {
		byte[] rawData = null;

		BinaryReader.readPos = 0;
		rawData = BinaryReader.loadResource("/l" + BinaryReader.levelId + "path.bin");
		gridSize = (byte)BinaryReader.readUnsignedByte(rawData);
		int totalNodes = gridSize * gridSize;
		nodeEdges = new byte[totalNodes << 1];

		for(int gridIndex = 0; gridIndex < totalNodes; ++gridIndex) {
			nodeEdges[gridIndex << 1] = (byte)BinaryReader.readUnsignedByte(rawData);
			nodeEdges[(gridIndex << 1) + 1] = (byte)BinaryReader.readUnsignedByte(rawData);
		}

		nextRegionTable = new byte[totalNodes];

		for(int gridIndex = 0; gridIndex < totalNodes; ++gridIndex) {
			nextRegionTable[gridIndex] = (byte)BinaryReader.readUnsignedByte(rawData);
		}

		nodeCount = new byte[gridSize];
		nodeBounds = new short[gridSize << 2];
		nodeX = new short[gridSize][];
		nodeY = new short[gridSize][];
		nextNodeTables = new byte[gridSize][];

		for(int gridIndex = 0; gridIndex < gridSize; ++gridIndex) {
			nodeCount[gridIndex] = (byte)BinaryReader.readUnsignedByte(rawData);

			for(int boundIndex = 0; boundIndex < 4; ++boundIndex) {
				nodeBounds[(gridIndex << 2) + boundIndex] = BinaryReader.readShort(rawData);
			}

			nodeX[gridIndex] = new short[nodeCount[gridIndex]];
			nodeY[gridIndex] = new short[nodeCount[gridIndex]];

			int edgeCount;
			for(edgeCount = 0; edgeCount < nodeCount[gridIndex]; ++edgeCount) {
				nodeX[gridIndex][edgeCount] = BinaryReader.readShort(rawData);
				nodeY[gridIndex][edgeCount] = BinaryReader.readShort(rawData);
			}

			// edgeCount is reused as the size of this region's node-by-node table; 5 nodes give 25
			// bytes.
			edgeCount = nodeCount[gridIndex] * nodeCount[gridIndex];
			nextNodeTables[gridIndex] = new byte[edgeCount];

			for(int costIndex = 0; costIndex < edgeCount; ++costIndex) {
				nextNodeTables[gridIndex][costIndex] = (byte)BinaryReader.readUnsignedByte(rawData);
			}
		}
	}

	/**
	 * Picks an entry node for a point: among nodes of every region whose bounds contain start,
	 * takes the one minimizing distance start-to-node plus node-to-end. When isLineBlocked reports
	 * the line from start to that node as blocked, the node is marked visited and the search
	 * repeats, up to 15 rounds. Returns {region, node}, or {-1, -1} when none is found.
	 */
	public static short[] findPath(short startX, short startY, short endX, short endY, short originIndex) {
		short bestRegion = -1;
		short bestPoint = -1;
		int bestCost = Integer.MAX_VALUE;
		int visitedCount = 0;

		while(true) {
			if(visitedCount < 15) {
				bestCost = Integer.MAX_VALUE;

				for(short index = 0; index < gridSize; ++index) {
					if(startX >= nodeBounds[(index << 2) + 0] && startX <= nodeBounds[(index << 2) + 1] && startY >= nodeBounds[(index << 2) + 2] && startY <= nodeBounds[(index << 2) + 3]) {
						for(short point = 0; point < nodeCount[index]; ++point) {
							int pathCost = manhattanDistance(startX, startY, index, point) + manhattanDistance(endX, endY, index, point);
							if(bestCost > pathCost) {
								boolean visited = false;

								for(int pointIndex = 0; pointIndex < visitedCount; ++pointIndex) {
									if(visitedPairs[pointIndex << 1] == index && visitedPairs[(pointIndex << 1) + 1] == point) {
										visited = true;
										break;
									}
								}

								if(!visited) {
									bestRegion = index;
									bestPoint = point;
									bestCost = pathCost;
								}
							}
						}
					}
				}

				// No region's bounds contain the start point.
				if(bestRegion == -1) {
					return new short[]{-1, -1};
				}

				// A blocked line rejects the node and tries the next best.
				if(isLineBlocked(startX, startY, nodeX[bestRegion][bestPoint], nodeY[bestRegion][bestPoint], originIndex)) {
					visitedPairs[visitedCount << 1] = bestRegion;
					visitedPairs[(visitedCount << 1) + 1] = bestPoint;
					++visitedCount;

					continue;
				}

				return new short[]{bestRegion, bestPoint};
			}

			return new short[]{-1, -1};
		}
	}
	/**
	 * Sum of axis distances; node (10, 20) and point (13, 16) give 3 + 4 = 7.
	 */
	public static int manhattanDistance(short startX, short startY, short index, short point) {
		return Math.abs(nodeX[index][point] - startX) + Math.abs(nodeY[index][point] - startY);
	}
	// Returns false only when the line reaches the end point free of walls and blocking objects.
	public static boolean isLineBlocked(short startX, short startY, short endX, short endY, short originIndex) {
		// The object test only runs when the tile trace reached the end point; originIndex keeps
		// the object under the start from blocking its own line.
		int[] hit = traceLine(startX, startY, endX, endY, (byte)0, false);
		if(hit[0] != endX || hit[1] != endY) {
			return true;
		} else {
			int blocker = findNearestObject(startX, startY, endX, endY, (byte)1, originIndex);
			return blocker != -1;
		}
	}
	/**
	 * Fills pathTrace with (region, node) waypoints from start to end and returns whether a route
	 * was found. A clear direct line returns true with an empty trace, so buildPathTo makes a
	 * single waypoint at the end point.
	 */
	public static boolean hasPathBetween(short startX, short startY, short endX, short endY) {
		short originIndex = (short)findObjectAt(startX, startY, -1, (byte)0);
		pathTraceLength = 0;

		if(isLineBlocked(startX, startY, endX, endY, originIndex)) {
			short[] startNodes = findPath(startX, startY, endX, endY, originIndex);
			// Arguments are swapped so the end's entry node is chosen as seen from the end point.
			short[] endNodes = findPath(endX, endY, startX, startY, originIndex);
			short startRegion = startNodes[0];
			short endRegion = endNodes[0];
			if(startRegion != -1 && endRegion != -1) {
				short startPoint = startNodes[1];
				short endPoint = endNodes[1];
				short region = startRegion;
				short point = startPoint;

				short nextRegion;
				// Walks the regional route from nextRegionTable; in each region tryPathNodes follows
				// nodes toward the exit node and stops early when a node can see the end point.
				while(region != endRegion) {
					nextRegion = nextRegionTable[region * gridSize + endRegion];
					if(nextRegion == -1) {
						return false;
					}

					// + binds tighter than <<, so the index is (gridSize * region + nextRegion) *
					// 2; with gridSize 4, region 1 and nextRegion 2 the pair is at 12 and 13.
					short exitPoint = nodeEdges[gridSize * region + nextRegion << 1];
					short entryPoint = nodeEdges[(gridSize * region + nextRegion << 1) + 1];
					if(tryPathNodes(region, point, exitPoint, startX, startY, endX, endY, originIndex)) {
						return true;
					}

					// Continue in the next region from its entry node.
					region = nextRegion;
					point = entryPoint;
				}

				// In the last region the walk aims at the end point's entry node; its result is
				// not checked and true is returned.
				tryPathNodes(region, point, endPoint, startX, startY, endX, endY, originIndex);
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}
	/**
	 * Follows the next-node chain inside one region from startNode toward edgeIndex, appending
	 * nodes to pathTrace. A node visible from the start restarts the trace at that node, dropping
	 * earlier waypoints. Returns true at the first node with a clear line to the end point, false
	 * when the chain reaches -1.
	 */
	private static boolean tryPathNodes(short index, short startNode, short edgeIndex, short startX, short startY, short endX, short endY, short originIndex) {
		short nodeIdx = startNode;

		do {
			if(nodeIdx == -1) {
				return false;
			}

			boolean reached = false;
			if(!isLineBlocked(startX, startY, nodeX[index][nodeIdx], nodeY[index][nodeIdx], originIndex)) {
				pathTraceLength = 0;
				recordPathNode(index, nodeIdx);
				reached = true;
			}

			if(!isLineBlocked(nodeX[index][nodeIdx], nodeY[index][nodeIdx], endX, endY, originIndex)) {
				if(!reached) {
					recordPathNode(index, nodeIdx);
				}
				return true;
			}

			if(!reached) {
				recordPathNode(index, nodeIdx);
			}

			// Next hop toward edgeIndex from the region's node-by-node table.
			nodeIdx = nextNodeTables[index][nodeIdx * nodeCount[index] + edgeIndex];
		} while(true);
	}
	/**
	 * Appends one (region, node) pair; pathTrace holds 70 pairs.
	 */
	private static void recordPathNode(short regionIndex, short nodeIndex) {
		pathTrace[pathTraceLength << 1] = regionIndex;
		pathTrace[(pathTraceLength << 1) + 1] = nodeIndex;
		++pathTraceLength;
	}
	/**
	 * Converts pathTrace into coordinates on target and appends the end point, so pathLength is
	 * the waypoint count plus one; a trace of 2 nodes gives 3 entries. Buffers are replaced when
	 * missing or shorter than 70.
	 */
	public boolean buildPathTo(GameObject target, short startX, short startY, short endX, short endY) {
		if(target.pathX == null || target.pathX.length < 70) {
			target.pathX = new short[70];
			target.pathY = new short[70];
		}

		if(!hasPathBetween(startX, startY, endX, endY)) {
			return false;
		} else {
			target.pathLength = (short)(pathTraceLength + 1);

			for(int i = 0; i < pathTraceLength; ++i) {
				target.pathX[i] = nodeX[pathTrace[i << 1]][pathTrace[(i << 1) + 1]];
				target.pathY[i] = nodeY[pathTrace[i << 1]][pathTrace[(i << 1) + 1]];
			}

			target.pathX[pathTraceLength] = endX;
			target.pathY[pathTraceLength] = endY;
			return true;
		}
	}
	public void loadCollisionData() {
		// levelFlags picks which collision table the level's tile ids index into.
		if(levelFlags[BinaryReader.levelId]) {
			collisionTypes = BinaryReader.loadResource("/l1col.bin");
		} else {
			collisionTypes = BinaryReader.loadResource("/l0col.bin");
		}
	}
	public boolean loadLevel() {
		readPos = 0;
		// File prefix by gameMode: 0, 3 and 4 use "l", 1 uses "b", 2 uses "t".
		if(BinaryReader.gameMode != 0 && BinaryReader.gameMode != 3 && BinaryReader.gameMode != 4) {
			if(BinaryReader.gameMode == 1) {
				levelData = BinaryReader.loadResource("/b" + BinaryReader.levelId + ".bin");
			} else if(BinaryReader.gameMode == 2) {
				levelData = BinaryReader.loadResource("/t" + BinaryReader.levelId + ".bin");
			}
		} else {
			levelData = BinaryReader.loadResource("/l" + BinaryReader.levelId + ".bin");
		}
		mapFormat = readUnsignedByte(levelData);
		// Format 2 has an extra block first: width, height, two skipped bytes and one byte per
		// cell, all consumed by buildVisibleTiles before the main grid header.
		if(mapFormat == 2) {
			mapWidthTiles = readUnsignedByte(levelData);
			mapHeightTiles = readUnsignedByte(levelData);
			readUnsignedByte(levelData);
			readUnsignedByte(levelData);
			rawTileIds = new byte[mapWidthTiles * mapHeightTiles];
			this.buildVisibleTiles(this.levelData);
		}
		// Main grid header; the tile bytes after it stay in levelData at readPos for
		// decodeTileSheet.
		mapWidthTiles = readUnsignedByte(levelData);
		mapHeightTiles = readUnsignedByte(levelData);
		// Largest valid pixel coordinates, used by isSolidAt to clamp queries.
		maxPixelX = mapWidthTiles * 8 - 1;
		maxPixelY = mapHeightTiles * 8 - 1;
		readUnsignedByte(levelData);
		readUnsignedByte(levelData);
		tileMap = new byte[mapWidthTiles * mapHeightTiles];
		mapImageIndex = 3;
		if(levelFlags[BinaryReader.levelId]) {
			mapImageIndex = 29;
		}
		if(BinaryReader.images[mapImageIndex] == null) {
			BinaryReader.loadImage(mapImageIndex);
		}
		if(backBuffer == null) {
			backBuffer = Image.createImage(136, 160);
			backGraphics = backBuffer.getGraphics();
		}
		// Sheet tile count: every sheet id starts as not yet cut (-1), and tileImages gets one
		// slot per sheet tile.
		int imageCols = BinaryReader.images[mapImageIndex].getWidth() / 8;
		int imageRows = BinaryReader.images[mapImageIndex].getHeight() / 8;
		int sheetTileCount = imageCols * imageRows;
		tileToImageIndex = new short[sheetTileCount];
		for(int i = 0; i < sheetTileCount; ++i) {
			tileToImageIndex[i] = -1;
		}
		tileImages = new Image[sheetTileCount];
		mapPixelWidth = mapWidthTiles * 8;
		mapPixelHeight = mapHeightTiles * 8;
		maxScrollX = mapPixelWidth - 128;
		maxScrollY = mapPixelHeight - 125;

		// In gameMode 3 the row limit used by full redraws covers four map heights; rows past the
		// map wrap by modulo in drawing and collision. With mapHeightTiles 40 that gives 160.
		int heightfact = BinaryReader.gameMode == 3?4:1;

		mapHeightScaled = mapHeightTiles * heightfact;
		// With mapHeightTiles 40, maxScrollY is 320 - 125 = 195, so the factor 4 gives 195 * 4 +
		// 125 * 3 = 1155, and factor 1 gives 195.
		maxScrollYScaled = maxScrollY * heightfact + 125 * (heightfact - 1);
		return true;
	}
	/**
	 * Releases each object's sprite up to objectCount, then clears the object and marker arrays.
	 */
	public void unloadObjects() {
		if(objects != null) {
			for(int i = 0; i < BinaryReader.objectCount; ++i) {
				if(objects[i] != null) {
					objects[i].releaseSprite(true);
					objects[i]= null;
				}
			}
		}
		objects = null;
		for(int i = 0; i < markerCount; ++i) {
			if(markerObjects[i] != null) {
				markerObjects[i] = null;
			}
		}
		markerCount = 0;

	}

	/**
	 * i is a tile id, mapped through tileToImageIndex to the cut image.
	 */
	private static void drawTile(Graphics g, int i, int x, int y) {
		g.drawImage(tileImages[tileToImageIndex[i]], x, y, Graphics.TOP | Graphics.LEFT);
	}
	/**
	 * Scrolls the back buffer toward targetX and targetY. Once initialised, a move past the window
	 * edge by whole tiles shifts viewCol or viewRow and the ring origin by that many tiles and
	 * paints only the newly exposed strip. The first call, or a jump of a full window width (17)
	 * or height (20), repaints the whole window.
	 */
	public static void updateCamera() {
		if(!cameraInitialized) {
			subTileX = targetX % 8;
			subTileY = targetY % 8;
		}
		boolean doFullRedraw = !cameraInitialized;
		if(!doFullRedraw) {
			// Pixel offset of the target from the window's left edge. With viewCol 10: targetX 77
			// gives dx -3 and shift (3 + 7) / 8 = 1 column left; targetX 93 gives dx 13 and shift
			// (13 - 1) / 8 = 1 column right.
			int dx = targetX - (viewCol << 3);
			subTileX -= prevTargetX - targetX;

			int shift;
			int rowTrim;
			if(dx < 0) {
				shift = (-dx + 7) / 8;
				if(shift >= 17) {
					doFullRedraw = true;
				} else {
					viewCol -= shift;
					scrollOffsetX -= shift;
					// tileColStart and subTileX move by one tile per call, whatever the shift.
					if(tileColStart > 0) {
						--tileColStart;
						subTileX += 8;
					}

					// Keeps the ring origin in 0..16.
					if(scrollOffsetX < 0) {
						scrollOffsetX += 17;
					}

					// rowTrim skips the last row when the window runs past the map bottom.
					rowTrim = 0;
					if(viewRow + 20 > mapHeightTiles) {
						rowTrim = 1;
					}

					// Paints the shift newly exposed columns on the left.
					drawTilesInRect(viewCol, viewRow, shift, 20 - rowTrim);
				}
			} else if(dx > 8) {
				shift = (dx - 1) / 8;
				if(shift >= 17) {
					doFullRedraw = true;
				} else {
					viewCol += shift;
					scrollOffsetX += shift;
					if(tileColStart < mapWidthTiles - 1) {
						++tileColStart;
						subTileX -= 8;
					}

					if(scrollOffsetX >= 17) {
						scrollOffsetX -= 17;
					}

					rowTrim = 0;
					if(viewRow + 20 > mapHeightTiles) {
						rowTrim = 1;
					}

					// Paints the last shift columns of the moved window on the right.
					drawTilesInRect(viewCol + 17 - shift, viewRow, shift, 20 - rowTrim);
				}
			}
		}

		int dy;
		if(!doFullRedraw) {
			// Vertical scrolling follows the same rules, with a threshold of 11 pixels below and a
			// ring of 20 rows.
			dy = targetY - (viewRow << 3);
			subTileY -= prevTargetY - targetY;

			int shift;
			int rowTrim;
			if(dy < 0) {
				shift = (-dy + 7) / 8;
				if(shift >= 20) {
					doFullRedraw = true;
				} else {
					viewRow -= shift;
					scrollOffsetY -= shift;
					if(tileRowStart > 0) {
						--tileRowStart;
						subTileY += 8;
					}

					if(scrollOffsetY < 0) {
						scrollOffsetY += 20;
					}

					// Paints the shift newly exposed rows at the top.
					drawTilesInRect(viewCol, viewRow, 17, shift);
				}
			} else if(dy > 11) {
				shift = (dy - 1) / 8;
				if(shift >= 20) {
					doFullRedraw = true;
				} else {
					viewRow += shift;
					scrollOffsetY += shift;
					if(tileRowStart < mapHeightTiles - 1) {
						++tileRowStart;
						subTileY -= 8;
					}

					if(scrollOffsetY >= 20) {
						scrollOffsetY -= 20;
					}

					rowTrim = 0;
					if(viewRow + 20 > mapHeightTiles) {
						rowTrim = 1;
					}

					// Paints the last shift rows of the moved window at the bottom.
					drawTilesInRect(viewCol, viewRow + 20 - shift, 17, shift - rowTrim);
				}
			}
		}

		// Stored so the next call can move subTileX and subTileY by the change in target.
		prevTargetX = targetX;
		prevTargetY = targetY;
		// Full repaint: the window starts at the target's tile with the ring origin reset, then is
		// clamped so 17 columns fit in the map width and 20 rows in mapHeightScaled, the clamped
		// amount moving into the scroll offset. With mapWidthTiles 40 and target column 30:
		// viewCol 23, scrollOffsetX 7.
		if(doFullRedraw) {
			viewCol = targetX >> 3;
			viewRow = targetY >> 3;
			tileColStart = viewCol;
			tileRowStart = viewRow;
			scrollOffsetX = 0;
			scrollOffsetY = 0;
			if(viewCol > mapWidthTiles - 17) {
				scrollOffsetX = viewCol - (mapWidthTiles - 17);
				viewCol = mapWidthTiles - 17;
			}

			if(viewRow > mapHeightScaled - 20) {
				scrollOffsetY = viewRow - (mapHeightScaled - 20);
				viewRow = mapHeightScaled - 20;
			}

			drawTilesInRect(viewCol, viewRow, 17, 20);
		}

		cameraInitialized = true;
		lastTargetX = targetX;
		lastTargetY = targetY;
	}
	/**
	 * Paints tileMap cells for a tile rectangle into the back buffer after clipping it to the
	 * current window. A tile's buffer position is (tile - view + ring origin) modulo 17 or 20,
	 * times 8: with viewCol 10, scrollOffsetX 5 and tileX 22 that is (22 + 5 - 10) % 17 = 0, so x
	 * 0.
	 */
	public static void drawTilesInRect(int tileX, int tileY, int width, int height) {
		int endCol = tileX + width;
		int endRow = tileY + height;
		if(tileX < viewCol) {
			tileX = viewCol;
		}

		if(endCol > viewCol + 17) {
			endCol = viewCol + 17;
		}

		if(tileY < viewRow) {
			tileY = viewRow;
		}

		if(endRow > viewRow + 20) {
			endRow = viewRow + 20;
		}

		if(tileX >= endCol || tileY >= endRow) {
			return;
		}

		setClipRect(0, 0, 136, 160);
		// Row start index; the modulo lets rows past the map bottom repeat the map from the top.
		int rowOffset = tileY % mapHeightTiles * mapWidthTiles;
		int bufferX = (tileX + (scrollOffsetX - viewCol)) % 17 << 3;
		int bufferY = (tileY + (scrollOffsetY - viewRow)) % 20 << 3;

		// The three branches share one logic, specialised for a single column, a single row, and a
		// block.
		if(width == 1) {
			int drawY = bufferY;

			for(int row = tileY; row < endRow; ++row) {
				// Crossing the buffer's bottom edge continues at its top.
				if(drawY >= 160) {
					drawY -= 160;
				}

				int cell = tileX + rowOffset;
				// Cell indices out of range are clamped to 0 or wrapped modulo the map size
				// instead of raising an exception.
				if(cell < 0 || cell >= tileMap.length) {
					if(cell < 0) {
						cell = 0;
					} else {
						cell %= tileMap.length;
					}
				}

				drawTile(backGraphics, tileMap[cell], bufferX, drawY);
				rowOffset += mapWidthTiles;
				drawY += 8;
			}
		} else if(height == 1) {
			int drawX = bufferX;

			for(int col = tileX; col < endCol; ++col) {
				if(drawX >= 136) {
					drawX -= 136;
				}

				int cell = col + rowOffset;
				if(cell < 0 || cell >= tileMap.length) {
					if(cell < 0) {
						cell = 0;
					} else {
						cell %= tileMap.length;
					}
				}

				drawTile(backGraphics, tileMap[cell], drawX, bufferY);
				drawX += 8;
			}
		} else {
			int drawX = bufferX;

			for(int col = tileX; col < endCol; ++col) {
				if(drawX >= 136) {
					drawX -= 136;
				}

				int colRowOffset = rowOffset;
				int drawY = bufferY;

				for(int row = tileY; row < endRow; ++row) {
					if(drawY >= 160) {
						drawY -= 160;
					}

					int cell = col + colRowOffset;
					if(cell < 0 || cell >= tileMap.length) {
						if(cell < 0) {
							cell = 0;
						} else {
							cell %= tileMap.length;
						}
					}

					drawTile(backGraphics, tileMap[cell], drawX, drawY);
					colRowOffset += mapWidthTiles;
					drawY += 8;
				}

				drawX += 8;
			}
		}
	}
	private static void setClipRect(int x, int y, int width, int height) {
		backGraphics.setClip(x, y, width, height);
	}
	/**
	 * Clips g to a screen rectangle trimmed to margins by screenType: a 24-pixel bottom margin
	 * unless type 3, and 30-pixel top and bottom margins for types 5 and 7. For type 0 with y 100
	 * and height 60 the limit is 125, so height becomes 25.
	 */
	private static void setClipForRegion(int x, int y, int width, int height, Graphics g) {
		int bottomMargin = 0;
		int topMargin = 0;
		if(BinaryReader.screenType != 3) {
			bottomMargin = 24;
		}

		if(BinaryReader.screenType == 5 || BinaryReader.screenType == 7) {
			bottomMargin = 30;
			topMargin = 30;
		}

		if(bottomMargin != 0) {
			if(y < topMargin) {
				y = topMargin;
			}

			if(y >= 149 - bottomMargin) {
				y = 149 - bottomMargin;
			}

			if(y + height >= 149 - bottomMargin) {
				height = 149 - bottomMargin - y;
			}
		}

		// With clipEnabled the rectangle is intersected with the 128 by 149 view instead of
		// replacing the clip.
		if(clipEnabled) {
			g.setClip(0, 0, 128, 149);
			g.clipRect(x, y, width, height);
		} else {
			g.setClip(x, y, width, height);
		}
	}
	/**
	 * Copies the map to g in one of two modes: with clipToView the back buffer is blitted, and
	 * otherwise a format-2 map draws its visible-tile list directly. Any other map draws nothing
	 * here.
	 */
	public static void drawMap(Graphics g, boolean clipToView) {
		byte originX;
		byte originY;
		if(clipToView) {
			originX = 0;
			originY = 0;
			// wrapX and wrapY are the ring origin in buffer pixels; scrollX and scrollY are where
			// the view's top-left lies in the buffer.
			int wrapX = scrollOffsetX << 3;
			int wrapY = scrollOffsetY << 3;
			int scrollX = (scrollOffsetX - viewCol << 3) + lastTargetX;
			int scrollY = (scrollOffsetY - viewRow << 3) + lastTargetY;
			if(scrollX > 136) {
				scrollX -= 136;
			}

			if(scrollY > 160) {
				scrollY -= 160;
			}

			// The back buffer is a ring buffer; the view may wrap across its right and bottom edges.
			boolean singleColumn = !(scrollX >= wrapX && scrollX > 8);
			boolean singleRow = !(scrollY >= wrapY && scrollY > 11);
			if(singleColumn) {
				if(singleRow) {
					drawMapAt(originX, originY, 128, 149, originX - scrollX, originY - scrollY, g);
				} else {
					// With scrollY 100, splitY is 60: screen rows 0..59 come from buffer rows
					// 100..159, and the remaining 89 rows from buffer row 0 onward, drawn at
					// screen y 60.
					int splitY = 160 - scrollY;
					drawMapAt(originX, originY, 128, splitY, originX - scrollX, originY - scrollY, g);
					drawMapAt(originX, originY + splitY, 128, 149 - splitY, originX - scrollX, originY + splitY, g);
				}
			} else if(singleRow) {
				// With scrollX 100, splitX is 36: the left 36 columns come from buffer x 100..135,
				// the other 92 from buffer x 0 onward.
				int splitX = 136 - scrollX;
				drawMapAt(originX, originY, splitX, 149, originX - scrollX, originY - scrollY, g);
				drawMapAt(originX + splitX, originY, 128 - splitX, 149, originX + splitX, originY - scrollY, g);
			} else {
				int splitX = 136 - scrollX;
				int splitY = 160 - scrollY;
				drawMapAt(originX, originY, splitX, splitY, originX - scrollX, originY - scrollY, g);
				drawMapAt(originX + splitX, originY, 128 - splitX, splitY, originX + splitX, originY - scrollY, g);
				drawMapAt(originX, originY + splitY, splitX, 149 - splitY, originX - scrollX, originY + splitY, g);
				drawMapAt(originX + splitX, originY + splitY, 128 - splitX, 149 - splitY, originX + splitX, originY + splitY, g);
			}

			// Leaves the clip set to the visible area for drawing that follows.
			setClipForRegion(0, 0, 128, 149, g);
		} else if(mapFormat == 2) {
			originX = 0;
			// Bottom margin is 24, except screenType 3 where it depends on flags[1].
			int bottomMargin = BinaryReader.screenType == 3?BinaryReader.flags[1]?24:0:24;
			g.setClip(originX, originX, 128, 149 - bottomMargin);

			for(int i = 0; i < visibleTileCount; ++i) {
				// Tile pixel position minus the window's first tile in pixels minus the sub-tile
				// offset.
				int drawX = visibleTileX[i] - colOffsets[tileColStart] - subTileX;
				int drawY = visibleTileY[i] - rowOffsets[tileRowStart % mapHeightTiles] - subTileY;
				// In gameMode 3 tiles above the window's top row are moved down one map height, so
				// the vertically repeated map draws without a gap.
				if(BinaryReader.gameMode == 3 && visibleTileY[i] < (tileRowStart % mapHeightTiles - 1) * 8) {
					drawY += mapHeightTiles * 8;
				}

				// Only tiles at least partly inside the clip area are drawn.
				if(drawX > -8 && drawY > -8 && drawX < 128 && drawY < 149 - bottomMargin) {
					g.drawImage(cachedTileImages[imageIndexByTile[visibleTileIds[i]]], drawX, drawY, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}
	public static void drawMapAt(int x, int y, int width, int height, int destX, int destY, Graphics g) {
		setClipForRegion(x, y, width, height, g);
		g.drawImage(backBuffer, destX, destY, Graphics.TOP | Graphics.LEFT);
	}
	/**
	 * Converts a pixel to its tile cell and returns that tile's collision byte; in gameMode 3 the
	 * row wraps by map height. Callers must pass pixels inside the map, as isSolidAt ensures.
	 */
	private static byte tileCollisionAt(int x, int y) {
		int col = x / 8;
		int row = y / 8;
		if(BinaryReader.gameMode == 3) {
			row %= mapHeightTiles;
		}

		int cell = mapWidthTiles * row + col;
		byte tileId = tileMap[cell];
		if(tileId == 255) {
			return 0;
		}
		return collisionTypes[tileId];
	}
	private static byte extractTileType(byte collision) {
		// Keeps the top three bits; collision 0x43 gives type 2. The mask also removes sign
		// extension from negative bytes.
		return (byte)(7 & collision >> 5);
	}
	/**
	 * Clamps the point into the map, then returns 1 when any of the tile's low five collision bits
	 * are set, else 0; x -4 is tested as x 0.
	 */
	public static int isSolidAt(int x, int y) {
		if(x < 0) {
			x = 0;
		}

		if(y < 0) {
			y = 0;
		}

		if(x > maxPixelX) {
			x = maxPixelX;
		}

		if(y > maxPixelY) {
			y = maxPixelY;
		}

		byte solidBits = (byte)(tileCollisionAt(x, y) & 31);
		return solidBits == 0?0:1;
	}
	/**
	 * Returns the first object index, other than skipIndex, whose current frame box contains the
	 * point, or -1. typeFilter 0 accepts any object; 1 excludes types 0, 2, 14, 16 and type 5
	 * subtype 2 and requires targetable; 2 accepts only type 3. The box starts at the sprite
	 * position minus the low byte of width and height and extends by frameX and frameY.
	 */
	public static int findObjectAt(int posX, int posY, int skipIndex, byte typeFilter) {
		for(int i = 0; i < BinaryReader.objectCount; ++i) {
			if(i != skipIndex && objects[i] != null && (typeFilter == 0 || typeFilter == 1 && objects[i].type != 2 && objects[i].type != 0 && objects[i].type != 14 && objects[i].type != 16 && (objects[i].type != 5 || objects[i].subtype != 2) || typeFilter == 2 && objects[i].type == 3) && (typeFilter != 1 || objects[i].targetable)) {
				SpriteAnimation anim = objects[i].sprite;
				short frame = SpriteAnimation.frameSequence[anim.setIndex][anim.sequenceIndex][anim.frameIndex];
				int left = anim.x - (SpriteAnimation.width[anim.setIndex][frame] & 255);
				int top = anim.y - (SpriteAnimation.height[anim.setIndex][frame] & 255);
				if(posX >= left && posX <= left + SpriteAnimation.frameX[anim.setIndex][frame] && posY >= top && posY <= top + SpriteAnimation.frameY[anim.setIndex][frame]) {
					return i;
				}
			}
		}

		return -1;
	}
	/**
	 * Sign of the cross product of p - 1 against 2 - 1 tells the side of the line. For collinear
	 * points: 1 when p lies beyond point 2, 0 when between, -1 when behind point 1. With
	 * (0,0)-(4,0): p (6,0) gives 1, (2,0) gives 0, (-1,0) gives -1.
	 */
	public static int pointOrientation(int x1, int y1, int x2, int y2, int px, int py) {
		int dx1 = x2 - x1;
		int dy1 = y2 - y1;
		int dx2 = px - x1;
		int dy2 = py - y1;
		if(dx1 * dy2 > dy1 * dx2) {
			return 1;
		} else if(dx1 * dy2 < dy1 * dx2) {
			return -1;
		} else if(dx1 * dx2 >= 0 && dy1 * dy2 >= 0) {
			if(dx1 * dx1 + dy1 * dy1 < dx2 * dx2 + dy2 * dy2) {
				return 1;
			} else {
				return 0;
			}
		} else {
			return -1;
		}
	}
	/**
	 * Intersects the horizontal edge y = scanY from x1 to x2 with a segment. Both orientation
	 * products at most zero mean each straddles or touches the other; the crossing x then comes
	 * from the two line equations, truncated by integer division. Returns {x, scanY}, or x -1 when
	 * they do not meet or the determinant is zero.
	 */
	public static int[] intersectHorizontal(int x1, int x2, int scanY, int segX1, int segY1, int segX2, int segY2) {
		if(pointOrientation(x1, scanY, x2, scanY, segX1, segY1) * pointOrientation(x1, scanY, x2, scanY, segX2, segY2) <= 0 && pointOrientation(segX1, segY1, segX2, segY2, x1, scanY) * pointOrientation(segX1, segY1, segX2, segY2, x2, scanY) <= 0) {
			int lineDx = x1 - x2;
			int lineC = scanY * -1 * lineDx;
			int segA = segY2 - segY1;
			int segB = segX1 - segX2;
			int segC = segX2 * segY1 - segX1 * segY2;
			int det = -segA * lineDx;
			if(det == 0) {
				return new int[]{-1, -1};
			} else {
				int crossX = (lineDx * segC - segB * lineC) / det;
				return new int[]{crossX, scanY};
			}
		} else {
			return new int[]{-1, -1};
		}
	}
	/**
	 * Vertical counterpart of intersectHorizontal for the edge x = scanX from y1 to y2; returns
	 * {scanX, y} or {-1, -1}.
	 */
	public static int[] intersectVertical(int scanX, int y1, int y2, int segX1, int segY1, int segX2, int segY2) {
		if(pointOrientation(scanX, y1, scanX, y2, segX1, segY1) * pointOrientation(scanX, y1, scanX, y2, segX2, segY2) <= 0 && pointOrientation(segX1, segY1, segX2, segY2, scanX, y1) * pointOrientation(segX1, segY1, segX2, segY2, scanX, y2) <= 0) {
			int lineDy = y2 - y1;
			int lineC = scanX * -1 * lineDy;
			int segA = segY2 - segY1;
			int segB = segX1 - segX2;
			int segC = segX2 * segY1 - segX1 * segY2;
			int det = lineDy * segB;
			if(det == 0) {
				return new int[]{-1, -1};
			} else {
				int crossY = (segA * lineC - lineDy * segC) / det;
				return new int[]{scanX, crossY};
			}
		} else {
			return new int[]{-1, -1};
		}
	}
	/**
	 * Tests the box edges in order top, right, bottom, left against the segment and keeps one
	 * crossing. bestDistance is the signed x offset of the kept hit from segX1; the first hit is
	 * always taken, and a later one replaces it when its offset is greater than a negative kept
	 * offset or smaller than a positive one. A kept offset of 0 lets any later hit replace it.
	 */
	public static int[] findNearestHit(int left, int top, int right, int bottom, int segX1, int segY1, int segX2, int segY2) {
		int bestDistance = 0;
		int hitX = -1;
		int hitY = -1;
		int[] topHit = intersectHorizontal(left, right, top, segX1, segY1, segX2, segY2);
		if(topHit[0] != -1 && (bestDistance < 0 && segX1 - topHit[0] > bestDistance || bestDistance > 0 && segX1 - topHit[0] < bestDistance || bestDistance == 0)) {
			hitX = topHit[0];
			hitY = topHit[1];
			bestDistance = segX1 - topHit[0];
		}

		int[] rightHit = intersectVertical(right, top, bottom, segX1, segY1, segX2, segY2);
		if(rightHit[0] != -1 && (bestDistance < 0 && segX1 - rightHit[0] > bestDistance || bestDistance > 0 && segX1 - rightHit[0] < bestDistance || bestDistance == 0)) {
			hitX = rightHit[0];
			hitY = rightHit[1];
			bestDistance = segX1 - rightHit[0];
		}

		int[] bottomHit = intersectHorizontal(right, left, bottom, segX1, segY1, segX2, segY2);
		if(bottomHit[0] != -1 && (bestDistance < 0 && segX1 - bottomHit[0] > bestDistance || bestDistance > 0 && segX1 - bottomHit[0] < bestDistance || bestDistance == 0)) {
			hitX = bottomHit[0];
			hitY = bottomHit[1];
			bestDistance = segX1 - bottomHit[0];
		}

		int[] leftHit = intersectVertical(left, bottom, top, segX1, segY1, segX2, segY2);
		if(leftHit[0] != -1 && (bestDistance < 0 && segX1 - leftHit[0] > bestDistance || bestDistance > 0 && segX1 - leftHit[0] < bestDistance || bestDistance == 0)) {
			hitX = leftHit[0];
			hitY = leftHit[1];
			bestDistance = segX1 - leftHit[0];
		}

		return new int[]{hitX, hitY};
	}
	/**
	 * Returns the index of an object whose frame box the segment crosses, or -1, keeping one by
	 * the same signed x offset rule as findNearestHit. skipIndex -1 is replaced by the object at
	 * the start point. typeFilter 1 also excludes types 3, 7 and 15, unlike findObjectAt.
	 */
	public static int findNearestObject(int startX, int startY, int endX, int endY, byte typeFilter, short skipIndex) {
		if(skipIndex == -1) {
			skipIndex = (short)findObjectAt(startX, startY, -1, (byte)0);
		}

		int bestDistance = 0;
		int bestIndex = -1;

		for(int i = 0; i < BinaryReader.objectCount; ++i) {
			if(i != skipIndex && objects[i] != null && (typeFilter == 0 || typeFilter == 1 && objects[i].type != 2 && objects[i].type != 0 && objects[i].type != 7 && objects[i].type != 14 && objects[i].type != 16 && objects[i].type != 15 && (objects[i].type != 5 || objects[i].subtype != 2) && objects[i].type != 3 || typeFilter == 2 && objects[i].type == 3) && (typeFilter != 1 || objects[i].targetable)) {
				int[] hit = segmentHitOnObject(startX, startY, endX, endY, i);
				if(hit[0] != -1 && (bestDistance < 0 && startX - hit[0] > bestDistance || bestDistance > 0 && startX - hit[0] < bestDistance || bestDistance == 0)) {
					bestIndex = i;
					bestDistance = startX - hit[0];
				}
			}
		}

		return bestIndex;
	}
	public static int[] segmentHitOnObject(int startX, int startY, int endX, int endY, int objIndex) {
		// The box is built from the current frame exactly as in findObjectAt.
		SpriteAnimation anim = objects[objIndex].sprite;
		short frame = SpriteAnimation.frameSequence[anim.setIndex][anim.sequenceIndex][anim.frameIndex];
		int left = anim.x - (SpriteAnimation.width[anim.setIndex][frame] & 255);
		int top = anim.y - (SpriteAnimation.height[anim.setIndex][frame] & 255);
		return findNearestHit(left, top, left + SpriteAnimation.frameX[anim.setIndex][frame], top + SpriteAnimation.frameY[anim.setIndex][frame], startX, startY, endX, endY);
	}
	// Steps along the line (Bresenham) and returns the first tile matching the filter, or the end point.
	public static int[] traceLine(int startX, int startY, int endX, int endY, byte colFilter, boolean collectKill) {
		// Filter -1 returns the start point without stepping. The start pixel itself is never
		// tested; each step tests the new pixel. Filter 0 stops at any solid pixel, 5 at solid
		// tiles of type 1 or 2, any other value at solid tiles whose type equals it.
		if(colFilter == -1) {
			return new int[]{startX, startY};
		}

		int dy = endY - startY;
		int dx = endX - startX;
		int stepX = 1;
		int stepY = 1;
		if(dx < 0) {
			dx = -dx;
			stepX = -1;
		}

		if(dy < 0) {
			dy = -dy;
			stepY = -1;
		}

		// Doubled deltas keep the error term integral; the axis with the larger delta advances
		// every step and the other when the error reaches zero.
		int doubleDx = dx << 1;
		int doubleDy = dy << 1;
		if(doubleDx > doubleDy) {
			int error = doubleDy - (doubleDx >> 1);

			while(startX != endX) {
				if(error >= 0) {
					startY += stepY;
					error -= doubleDx;
				}

				startX += stepX;
				error += doubleDy;
				if(colFilter != -1 && isSolidAt(startX, startY) != 0) {
					if(colFilter == 0) {
						return new int[]{startX, startY};
					}

					byte tileType = extractTileType(tileCollisionAt(startX, startY));
					if(colFilter == 5) {
						if(tileType != 1 && tileType != 2) {
							continue;
						}
						return new int[]{startX, startY};
					}

					if(tileType == colFilter) {
						return new int[]{startX, startY};
					}
				}
			}
		} else {
			int error = doubleDx - (doubleDy >> 1);

			while(startY != endY) {
				if(error >= 0) {
					startX += stepX;
					error -= doubleDy;
				}

				startY += stepY;
				error += doubleDx;
				if(colFilter != -1 && isSolidAt(startX, startY) != 0) {
					if(colFilter == 0) {
						return new int[]{startX, startY};
					}

					byte tileType = extractTileType(tileCollisionAt(startX, startY));
					if(colFilter == 5) {
						if(tileType != 1 && tileType != 2) {
							continue;
						}
						return new int[]{startX, startY};
					}

					if(tileType == colFilter) {
						return new int[]{startX, startY};
					}
				}
			}
		}

		// The end point was reached without a hit; with flags[19] set and collectKill requested,
		// flags[13] is raised.
		if(BinaryReader.flags[19] && collectKill) {
			BinaryReader.flags[13] = true;
		}
		return new int[]{endX, endY};
	}

}
