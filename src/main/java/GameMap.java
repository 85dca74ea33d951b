/*
 * Holds one tile map and everything placed on it. It decodes a packed bit stream into tiles,
 * objects, exit cells, NPCs, monsters and drops, then draws the result. loadMap switches maps: it
 * takes bytes stored earlier by cacheMapData, replaces GameState2.mapView with a newly parsed
 * GameMap and puts the local player near the chosen exit cell. Drawing either paints the visible
 * tiles directly with drawArea or, when overlayImage is set, refreshes a wrapping back buffer
 * strip by strip and copies it out in four pieces. Objects are resolved through tileEntries and
 * partRecords, so loadMapTiles must run before collectVisibleObjects or drawObject, and most other
 * state is static and shared by every instance.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMap {
	/**
	 * Set to false at the start of loadMap and back to true in its finally block, so it is false
	 * only while a map switch is running.
	 */
	public static boolean loading;
	public String name;
	/**
	 * parseMap fills this from the header, then loadMap overwrites it with the id that was
	 * requested.
	 */
	public int mapId;		// mapId from header
	public byte tilesetId;	// tileset used by this map
	/**
	 * Cell (row, col) keeps its tile index at 2 * (row * width + col). An empty cell holds index 0
	 * with transform -1.
	 */
	public byte[] tiles;	// tile array: 2 bytes per cell (tileIndex, transform)
	public byte[] objects;	// object array: 4 bytes per object (gid, transform, row, column)
	/**
	 * Parallel arrays, one slot per exit cell. cellIds holds the cell index row * width + col,
	 * cellTargetMaps the map id loaded from it (0 or less for none), cellTargetIndices the index handed to
	 * getCellId on that map, and cellNames the label.
	 */
	public short[] cellIds;
	public short[] cellTargetMaps;
	public byte[] cellTargetIndices;
	public String[] cellNames;
	/**
	 * Rebuilt by each collectVisibleObjects call. It holds int arrays whose layout depends on
	 * whether the object id is below 220.
	 */
	public Vector visibleItems = new Vector();
	/**
	 * One int[][] of part frames per composite object in view. Slot 5 of the matching visibleItems
	 * entry is the index into this vector.
	 */
	public Vector visibleSprites = new Vector();
	/**
	 * Filled by parseMap with PetCard entries, while monsters and drops receive CityData entries.
	 * unload empties all three.
	 */
	public Vector npcs = new Vector();
	public Vector monsters = new Vector();
	public Vector drops = new Vector();
	/**
	 * Width and height are read as 7-bit values, so each is at most 127 and fits in a byte.
	 */
	public byte width;
	public byte height;
	/**
	 * The highest number found between parentheses in any monster kind name during parseMap, or 0
	 * if none.
	 */
	public byte maxLevel;
	/**
	 * Non-zero means exits are locked. loadMap sets it to the new map id, so a player who arrives
	 * standing inside an exit box does not warp straight back; handleTap clears it once the player
	 * stands in no box.
	 */
	public static short lastMapId = 0;
	/**
	 * pendingWarp[0] == 0 means no warp is waiting. handleTap uses it after a map switch and then
	 * zeroes slot 0.
	 */
	public static int[] pendingWarp = new int[3];	// mapId, col, row
	/**
	 * Pixel size of one square tile. parseMap overwrites it from each map header, and every pixel
	 * and cell conversion here divides or multiplies by it.
	 */
	public static byte tileSize = 16;
	/**
	 * imageCache holds tileset images keyed by tileset id, and bgImageCache holds object and part
	 * images.
	 */
	public static LruCache imageCache = new LruCache(4);
	public static LruCache bgImageCache = new LruCache(128);
	/**
	 * Raw map bytes keyed by Short(mapId % 1000). cacheMapData treats the value that put returns
	 * as an evicted key.
	 */
	public static LruCache dataCache = new LruCache(8);
	public static boolean active = true;
	/**
	 * Minimap image of the current map. loadPalette resets it on every parse so drawMinimap
	 * rebuilds it for the new map.
	 */
	public static Image mapImage;
	/**
	 * RGB colours indexed by tile index. It stays null for tilesets other than 1 to 7, and then
	 * drawMinimap draws nothing.
	 */
	public static int[] palette;
	/**
	 * Cells along the route built by buildPath; cleared on every map load.
	 */
	public static Vector visitedIds = new Vector();
	/**
	 * Ten rows of eight names each, with empty strings filling the slots that hold no name.
	 */
	public static final String[][] regionNames = {
		{ "\u7b2c\u4e09\u519b\u56e2\u524d\u950b\u8425", "\u846c\u96ea\u5ddd", "\u96ea\u843d\u5cf0", "\u5929\u8361\u5e73\u539f", "\u5609\u5c71\u8981\u585e", "", "", ""},
		{ "\u9ec4\u6cc9\u5c71\u8109\u5317", "\u98de\u4e91\u5cf0", "\u897f\u5ddd\u5e73\u539f", "\u5243\u5200\u5cad", "\u5e0c\u671b\u6cbc\u6cfd", "\u9ece\u660e\u4fee\u9053\u9662", "\u7e41\u661f\u6d77\u6e7e", ""},
		{ "\u9ec4\u6cc9\u5c71\u8109\u6df1\u5904", "\u5e1d\u90fd", "\u5760\u661f\u6e56", "\u5e15\u4f0a\u5e73\u539f", "\u9b54\u6cd5\u5b66\u9662", "\u5723\u8f89\u8c37", "\u65e5\u51fa\u6c99\u6ee9", ""},
		{ "\u9ec4\u6cc9\u5c71\u8109\u5357", "\u5e1d\u738b\u4e4b\u8def", "\u6df1\u6c34\u6cbc\u6cfd", "\u5bc6\u8bed\u5ce1\u8c37", "\u795e\u5723\u4e4b\u8def", "\u5149\u8f89\u4e4b\u5730", "\u5929\u4f7f\u4e4b\u5854", ""},
		{ "", "\u9ec4\u91d1\u4e4b\u8def", "\u8d5b\u6b27\u90a3\u5e73\u539f", "\u5fd8\u5c18\u6e56", "\u843d\u971e\u6e56", "\u83f2\u62c9\u8349\u539f", "\u4f0a\u7279\u7267\u573a", "\u5bc2\u9759\u4e4b\u68ee"},
		{ "", "\u9006\u98ce\u4e18\u9675", "\u8fea\u6208\u5821", "\u5206\u6b67\u5cad", "\u5408\u6d41\u4e4b\u5730", "\u6df7\u6c8c\u68ee\u6797", "\u671b\u5ddd\u6d77\u5ce1", ""},
		{ "", "\u6f29\u6da1\u6d77\u6e7e", "\u5e7d\u6697\u68ee\u6797", "\u4e71\u77f3\u5c97", "\u9b3c\u5578\u6c99\u4e18", "\u96f7\u795e\u5c71\u5cf0", "", ""},
		{ "", "", "", "", "\u53e4\u6218\u573a", "\u72c2\u98ce\u4e18\u9675", "\u57cb\u9aa8\u4e4b\u8def", ""},
		{ "", "", "", "", "\u70c8\u706b\u539f", "\u81ea\u7531\u4e4b\u90fd", "\u8361\u65e5\u7eff\u6d32", ""},
		{ "", "", "", "", "\u70c8\u65e5\u5cf0", "\u6d41\u6c99\u4e4b\u4e18", "\u9f99\u4e4b\u8c37", ""}
	};
	/**
	 * Same ten-by-eight shape as regionNames. A value is non-zero exactly where regionNames has a
	 * non-empty string.
	 */
	public static final byte[][] regionFlags = {
		{21, 21, 21, 21, 11, 0, 0, 0}, 
		{31, 31, 21, 11, 17, 22, 14, 0}, 
		{11, 38, 17, 32, 36, 15, 14, 0}, 
		{25, 32, 37, 3, 12, 22, 4, 0}, 
		{0, 34, 2, 17, 27, 22, 32, 5}, 
		{0, 15, 39, 33, 27, 12, 4, 0}, 
		{0, 24, 25, 3, 33, 5, 0, 0}, 
		{0, 0, 0, 0, 13, 32, 13, 0}, 
		{0, 0, 0, 0, 33, 6, 12, 0}, 
		{0, 0, 0, 0, 23, 3, 3, 0}
	};
	/**
	 * Bit reader state. initBitReader sets the data, and parseMap drops it in its finally block.
	 */
	public byte[] bitData;
	public int bitPos;
	/**
	 * Bits already taken from bitBuffer. The value 8 means the buffer is spent, so the next
	 * readBit loads a new byte.
	 */
	private int bitIndex;
	private byte bitBuffer;
	/**
	 * Index in tileEntries of the first composite entry. Composite entries are the ones with id
	 * 220 or more.
	 */
	public static int compositeOffset;
	/**
	 * Two bytes from the tile resource. Byte 0, read unsigned, is divided by tileSize to get the
	 * number of tiles in each row of the tileset image.
	 */
	public static byte[] mapHeader;
	/**
	 * Six bytes per entry: id, x offset, a byte not read in this class, a column count used when
	 * mirroring, width and height.
	 */
	public static byte[] tileEntries;
	public static byte[] partCounts;
	/**
	 * Six bytes per composite part: image id, transform, x, y, width and one byte not read in this
	 * class.
	 */
	public static byte[] partRecords;
	/**
	 * Pixel size of the wrapping back buffer. drawTiles wraps destinations modulo these values,
	 * and drawTileWrap splits its copy at them.
	 */
	public static int viewWidth;
	public static int viewHeight;
	/**
	 * The same buffer size measured in tiles. updateView compares camera jumps against it to
	 * choose a full or a partial redraw.
	 */
	public static int viewCols;
	public static int viewRows;
	/**
	 * Camera tile at the last buffer refresh. -1 in both forces updateView to redraw the whole
	 * buffer, and loadMap resets them to -1 after a switch.
	 */
	public static int lastTileX = -1;
	public static int lastTileY = -1;
	/**
	 * Camera pixel position passed to the previous updateView call. It is updated on every call,
	 * even when no tile changed.
	 */
	public static int lastX;
	public static int lastY;
	/**
	 * When non-null, draw takes the buffered path; otherwise it paints the tiles straight to the
	 * screen.
	 */
	public static Image overlayImage;
	public static Graphics canvasGraphics;

	/**
	 * Each tileset id has its own hard-coded set of blocking tile indices, and any other tileset
	 * blocks nothing. Example: with tileset 3, tile 35 falls between the ranges 28..34 and 36..42,
	 * so it is not blocking.
	 */
	public final boolean isBlocking(int tileId) {
		// Check blocking based on tileset type
		if (tilesetId == 1) {
			return (tileId >= 16 && tileId <= 25) || 
				   (tileId >= 27 && tileId <= 32) ||
				   (tileId >= 35 && tileId <= 40) ||
				   (tileId >= 43 && tileId <= 48) ||
				   (tileId >= 16 && tileId <= 25) ||
				   tileId == 54 || tileId == 55;
		} else if (tilesetId == 2) {
			return tileId == 28 || tileId == 29 || tileId == 36 || tileId == 40 ||
				   (tileId >= 42 && tileId <= 46) || tileId == 48 ||
				   (tileId >= 50 && tileId <= 54) || tileId == 56 ||
				   (tileId >= 58 && tileId <= 62) || tileId == 65 || tileId == 74 ||
				   tileId == 82 || tileId == 88 || tileId == 89 || tileId == 96 ||
				   tileId == 97 || tileId == 104 || tileId == 105 || tileId == 111;
		} else if (tilesetId == 3) {
			return tileId == 24 || tileId == 25 || 
				   (tileId >= 28 && tileId <= 34) || 
				   (tileId >= 36 && tileId <= 42) ||
				   (tileId >= 44 && tileId <= 50) || 
				   (tileId >= 52 && tileId <= 68) || 
				   (tileId >= 70 && tileId <= 76) || 
				   (tileId >= 78 && tileId <= 95);
		} else if (tilesetId == 4) {
			return (tileId >= 0 && tileId <= 2) || 
				   (tileId >= 8 && tileId <= 10) ||
				   tileId == 16 || tileId == 17 || tileId == 24 || tileId == 25 ||
				   tileId == 28 || 
				   (tileId >= 32 && tileId <= 36) || 
				   (tileId >= 40 && tileId <= 43) || 
				   (tileId >= 48 && tileId <= 51) || 
				   tileId == 54 || tileId == 55 || tileId == 59 || tileId == 62 ||
				   tileId == 63 || tileId == 67 || tileId == 70 || tileId == 71; 
		} else if (tilesetId == 5) {
			return (tileId >= 23 && tileId <= 25) || 
				   (tileId >= 27 && tileId <= 41) || 
				   tileId == 46 || tileId == 47 || 
				   (tileId >= 51 && tileId <= 55);
		} else if (tilesetId == 6) {
			return tileId == 0 ||
				   (tileId >= 6 && tileId <= 9) || 
				   (tileId >= 14 && tileId <= 17) || 
				   tileId == 21 ||
				   (tileId >= 24 && tileId <= 26) || 
				   (tileId >= 35 && tileId <= 38) || 
				   (tileId >= 43 && tileId < 47) || 
				   (tileId >= 51 && tileId < 55) || 
				   (tileId >= 59 && tileId <= 63) || 
				   (tileId >= 67 && tileId <= 74) || 
				   tileId == 76 || tileId == 77;
		} else if (tilesetId == 7) {
			return (tileId >= 2 && tileId <= 7) || 
				   tileId == 15 || tileId == 22 || tileId == 23 || 
				   tileId == 30 || tileId == 31 || tileId == 38 || 
				   tileId == 39 || (tileId >= 48 && tileId <= 61) || 
				   (tileId >= 64 && tileId <= 69);
		}
		return false;
	}

	// minimap colour for each tile index of the current tileset
	private void loadPalette() {
		// Clearing mapImage here makes drawMinimap rebuild the minimap for the new tiles. palette
		// stays null unless one of the branches below matches.
		palette = null;
		mapImage = null;
		if (tilesetId == 1) {
			// Seven rows of eight colours, so 56 entries. Tiles with an index of 56 or more get no
			// minimap colour.
			palette = new int[] {
				8042586, 8042586, 12439403, 12439403, 12439403, 16768941, 16768941, 16768941,
				8042586, 8042586, 12439403, 12439403, 12439403, 16768941, 16768941, 16768941,
				12439403, 12439403, 12439403, 8042586, 571102, 571102, 571102, 571102,
				11303478, 12439403, 12439403, 12439403, 8042586, 571102, 571102, 571102,
				11303478, 11303478, 11303478, 11303478, 571102, 571102, 8042586, 571102,
				11303478, 11303478, 11303478, 11303478, 571102, 571102, 8042586, 571102,
				11303478, 11303478, 11303478, 12439403, 12439403, 12439403, 8042586, 571102
			};
		} else if (tilesetId == 2) {
			palette = new int[] {
				2130769, 2130769, 5263922, 5263922, 4175390, 4175390, 12111658, 12111658,
				2130769, 2130769, 5263922, 5263922, 4175390, 4175390, 12111658, 4175390,
				2130769, 2130769, 5263922, 5263922, 4175390, 4175390, 12111658, 4175390,
				2130769, 2130769, 4175390, 4175390, 10721861, 10721861, 12111658, 12111658,
				2130769, 2130769, 4175390, 4175390, 10721861, 4175390, 12111658, 4175390,
				10721861, 10721861, 10721861, 10721861, 10721861, 10721861, 10721861, 2130769,
				10721861, 10721861, 10721861, 10721861, 10721861, 10721861, 10721861, 2130769,
				2130769, 10721861, 2130769, 5263922, 2130769, 2130769, 2130769, 4175390,
				14992490, 4175390, 4175390, 12111658, 12111658, 12111658, 14992490, 14992490,
				10721861, 10721861, 10721861, 12111658, 14992490, 14992490, 14992490, 14992490,
				10721861, 10721861, 4175390, 4175390, 4175390, 4175390, 4175390, 14992490,
				10721861, 10721861, 4175390, 4175390, 4175390, 4175390, 14992490, 14992490,
				10721861, 10721861, 10721861, 14992490, 14992490, 4175390, 4175390, 14992490,
				5263922, 10721861, 10721861, 14992490, 14992490, 14992490, 14992490, 4175390
			};
		} else if (tilesetId == 3) {
			palette = new int[] {
				1912880, 1912880, 5795632, 5795632, 5795632, 5795632, 5795632, 5795632,
				1912880, 14549472, 5795632, 5795632, 5795632, 5795632, 5795632, 5795632,
				5795632, 5795632, 5795632, 5795632, 5795632, 5795632, 5795632, 5795632,
				5795632, 5795632, 5795632, 5795632, 329494, 4803919, 4803919, 4803919,
				5795632, 4803919, 5795632, 5795632, 4803919, 4803919, 4803919, 4803919,
				5795632, 5795632, 5795632, 5795632, 4803919, 4803919, 4803919, 4803919,
				1912880, 1912880, 5795632, 5795632, 4803919, 329494, 329494, 329494,
				329494, 329494, 5795632, 5795632, 4803919, 329494, 16711935, 329494,
				4803919, 4803919, 5795632, 5795632, 5062218, 1912880, 4803919, 4803919,
				4803919, 4803919, 5795632, 5795632, 5062218, 1912880, 4803919, 329494,
				4803919, 4803919, 5062218, 5062218, 5062218, 329494, 4803919, 329494,
				4803919, 4803919, 5062218, 10494366, 11800762, 16777215, 4803919, 4803919
			};
		} else if (tilesetId == 4) {
			palette = new int[] {
				6408161, 680149, 1865949, 16777215, 15597567, 10940415, 8640497, 513929,
				680149, 3117541, 6408161, 10940415, 6408161, 6408161, 12058623, 16777215,
				3117541, 4301299, 4301299, 10940159, 6408161, 6408161, 10940415, 12058623,
				5354730, 3117541, 10940415, 6408161, 8621476, 8621476, 13236223, 12058623,
				4213861, 4213861, 4213861, 15597567, 4213861, 4213861, 15597567, 13236223,
				2184309, 4213861, 4213861, 15597567, 2184309, 2184309, 13236223, 13236223,
				10940415, 2184309, 2184309, 16777215, 11642279, 11642279, 10921365, 10921365,
				15597567, 10940415, 10460319, 16777215, 11642279, 11642279, 4213861, 4213861,
				10940415, 13236223, 13236223, 10921365, 10460319, 11642279, 8621476, 8621476,
				11642279, 11642279, 10460319, 10460319, 10460319, 6408161, 13236223, 13236223
			};
		} else if (tilesetId == 5) {
			palette = new int[] {
				7786306, 7786306, 7786306, 7786306, 7786306, 7786306, 7786306, 7786306,
				7786306, 7786306, 7786306, 7786306, 7786306, 16179603, 16179603, 16179603,
				16179603, 16179603, 16179603, 16179603, 16179603, 16179603, 7786306, 48089,
				7786306, 7786306, 14003304, 7786306, 48089, 48089, 48089, 48089,
				14003304, 7786306, 48089, 48089, 48089, 48089, 14003304, 14003304,
				14003304, 14003304, 7786306, 7786306, 7786306, 7786306, 14003304, 14003304,
				14003304, 14003304, 14003304, 48089, 48089, 14003304, 14003304, 14003304,
				7786306, 7786306, 7786306, 7786306, 7786306, 7786306, 7786306, 7786306,
				7786306, 7786306, 7786306, 7786306, 7786306, 7786306, 7786306, 7786306,
				7786306, 7786306, 7786306, 7786306, 7786306, 7786306, 7786306, 7786306
			};
		} else if (tilesetId == 6) {
			palette = new int[] {
				5263432, 16770958, 16770958, 16770958, 16770958, 16770958, 16770958, 16770958,
				5263432, 40092, 16770958, 16770958, 16770958, 16770958, 16770958, 16770958,
				40092, 40092, 16770958, 16770958, 16770958, 16770958, 16770958, 16770958,
				40092, 40092, 40092, 16770958, 16770958, 8042586, 8042586, 16770958,
				16770958, 8042586, 8042586, 5263432, 5263432, 5263432, 5263432, 16770958,
				8042586, 8042586, 8042586, 5263432, 5263432, 5263432, 5263432, 5263432,
				8042586, 8042586, 8042586, 5263432, 5263432, 5263432, 5263432, 5263432,
				8042586, 15538665, 13257405, 5263432, 5263432, 8338297, 5263432, 5263432,
				8042586, 8042586, 8042586, 5263432, 5263432, 5263432, 5263432, 5263432,
				40092, 40092, 5263432, 16770958, 5263432, 5263432, 16770958, 8042586
			};
		} else if (tilesetId == 7) {
			palette = new int[] {
				15257495, 15257495, 291231, 291231, 2250617, 2250617, 2250617, 291231,
				15257495, 15257495, 12885862, 9532525, 9532525, 9532525, 9004103, 291231,
				12885862, 12885862, 9532525, 9532525, 9532525, 9532525, 2250617, 2250617,
				12885862, 12885862, 12885862, 9532525, 9532525, 9532525, 2250617, 291231,
				8740664, 8740664, 7028247, 7028247, 9004103, 9004103, 2250617, 2250617,
				8740664, 8740664, 7028247, 7028247, 15257495, 15257495, 15257495, 15257495,
				14869653, 14869653, 14869653, 7318347, 14869653, 14869653, 5334604, 5334604,
				5334604, 14869653, 14869653, 7318347, 9079383, 9079383, 9010476, 9010476,
				5720110, 5720110, 5720110, 5012023, 9079383, 9079383, 9010476, 9010476
			};
		}
	}

	/**
	 * cellSize is the number of minimap pixels for each map tile. The frame is drawn first, then
	 * the tile image, then markers for the player, exits, NPCs and other roles, in that order, so
	 * later markers cover earlier ones.
	 */
	public final void drawMinimap(Graphics g2, int x, int y, int cellSize) {	
		if (palette == null) {
			return;
		}
		// The frame extends 2 pixels beyond the map on each roleId, hence the +4 and the shift by 2.
		GameState.drawButton(g2, x, y, width * cellSize + 4, height * cellSize + 4, false);
		x += 2;
		y += 2;
		// The image is built on the first call after a parse, and the else branch draws it on
		// later calls. Only tiles whose index is below palette.length are filled, so the others
		// keep the mutable image's initial white.
		if (mapImage == null) {
			mapImage = Image.createImage(width * cellSize, height * cellSize);
			Graphics g = mapImage.getGraphics();
			for (int j = 0; j < this.height; j++) {
				for (int i = 0; i < this.width; i++) {
					int tile;
					if ((tile = tiles[(j * this.width + i) << 1]) < palette.length) {
						g.setColor(palette[tile]);
						g.fillRect(i * cellSize, j * cellSize, cellSize, cellSize);
					}
				}
			}
		} else {
			g2.drawImage(mapImage, x, y, 0);
		}
		g2.setColor(0xff0000);
		// The player is a filled red 3 by 3 cell block at the player's tile, framed by a navy
		// outline shifted one cell up and left.
		g2.fillRect(x + Role.localPlayerState.tileCol * cellSize, 
				 y + Role.localPlayerState.tileRow * cellSize, 3 * cellSize, 3 * cellSize);
		g2.setColor(0x000066);
		g2.drawRect(x + Role.localPlayerState.tileCol * cellSize - cellSize, 
				 y + Role.localPlayerState.tileRow * cellSize - cellSize, 3 * cellSize, 3 * cellSize);
		if (this.cellIds != null) {
			for (int i = 0; i < this.cellIds.length; i++) {
				// A cell index becomes row and column by dividing by the map width. With width 40,
				// cell 125 is row 3, column 5.
				int gy = this.cellIds[i] / this.width * cellSize;
				int gx = this.cellIds[i] % this.width * cellSize;
				// Each exit cell is outlined in blue with a box 4 cells wide, starting two cells
				// up and left of it.
				g2.setColor(0xff);
				g2.drawRect(x + gx - 2 * cellSize, y + gy - 2 * cellSize,
						cellSize * 4, cellSize * 4);
			}
		}
		for (int k = 0; k < npcs.size(); k++) {
			PetCard npc = (PetCard) npcs.elementAt(k);
			int npcY = npc.tileRow * cellSize;
			int npcX = npc.tileCol * cellSize;
			g2.setColor(0x00ff00);
			g2.fillRect(x + npcX, y + npcY, cellSize * 3, cellSize * 3);
			// The red outline appears only for NPCs in state 0, and only while blinkCounter % 10
			// is 6 to 9, so it flashes on for 4 of every 10 ticks.
			if (npc.state == 0 && GameState2.blinkCounter % 10 > 5) {
				g2.setColor(0xff0000);
				g2.drawRect(x + npcX - cellSize, y + npcY - cellSize, cellSize * 3, cellSize * 3);
			}
		}
		// Other roles are looked up by id in Actors.spriteMap. They are drawn like the player but
		// in dark green, and the local role is skipped.
		for (int i = 0; i < GameState2.activeRoles.size(); i++) {
			Role otherRole = (Role) GameState2.activeRoles.elementAt(i);
			int roleId = otherRole.id;
			Object o = Actors.spriteMap.get(new Integer(roleId));
			PlayerState pv = new PlayerState();
			pv.entityId = roleId;
			// Only other roles that have a sprite and appear in Actors.actors are drawn. pv, with
			// entityId set to the role id, is the probe for that contains check.
			if (roleId == GameState2.localRole.id || o == null
					|| !Actors.actors.contains(pv)) {
				continue;
			}
			PlayerState player = (PlayerState) o;
			g2.setColor(0x009900);
			g2.fillRect(x + player.tileCol * cellSize, y + player.tileRow * cellSize, 
					cellSize * 3, cellSize * 3);
			g2.setColor(0x000066);
			g2.drawRect(x + player.tileCol * cellSize - cellSize, y + player.tileRow * cellSize - cellSize, 
					cellSize * 3, cellSize * 3);
		}
	}

	/**
	 * Requires at least one cell. An index of -1 asks for the first cell without a target map
	 * (map id 0 or less). If none is found, or the index is past the end, the first cell is
	 * returned.
	 */
	public final int getCellId(int index) {
		int i = this.cellIds.length;
		// Example: with cellTargetMaps {3, 0, 5}, index -1 returns cellIds[1], the first exit that
		// leads nowhere.
		if (index == -1) {
			for (int j = 0; j < i; j++) {
				if (this.cellTargetMaps[j] <= 0) {
					return this.cellIds[j];
				}
			}
			return this.cellIds[0];
		}
		if (index >= i) {
			return this.cellIds[0];
		}
		return this.cellIds[index];
	}

	/**
	 * Runs on each tap and checks the player against every exit that has both a target map and a
	 * non-empty name. The first box that contains the player decides the result.
	 */
	public final void handleTap() {
		for (int i = 0; i < this.cellIds.length; i++) {
			if (this.cellTargetMaps[i] > 0 && (this.cellNames[i]).length() != 0) {
				int[] pos = new int[2];
				// The box centre is 8 pixels in from the cell's corner, and the box is 96 by 72
				// pixels around it. Example: width 40, tileSize 16, cell 125 gives centre (88,
				// 56), so the box covers x 40..136 and y 20..92.
				pos[0] = cellIds[i] % this.width * tileSize + 8;
				pos[1] = cellIds[i] / this.width * tileSize + 8;
				if (GameDraw.rectsIntersect(Role.localPlayerState.pixelX, Role.localPlayerState.pixelY, 1, 1, pos[0] - 48, pos[1] - 36, 96, 72)) {
					// lastMapId stays non-zero while the player stands in any exit box, so an exit
					// fires once on entry and only again after the player has left every box,
					// which resets it at the end of this method. More than 6 elements in path
					// also blocks the warp.
					if (Role.localPlayerState.path.size() > 6 || lastMapId != 0) {
						if (this.cellTargetMaps != null) {
							lastMapId = this.cellTargetMaps[i];
						}
						return;
					}
					// A selected player does not switch maps, but still passes through the
					// sessionId reset and the pendingWarp handling below.
					if (Role.localPlayerState.selected != true) {
						lastMapId = this.cellTargetMaps[i];
						Role.localPlayerState.tileCol = (byte) (cellIds[i] % this.width);
						Role.localPlayerState.tileRow = (byte) (cellIds[i] / this.width);
						// Event 23 gets the target map and index before loadMap runs. loadMap
						// posts the same code with index 0 when it has no data for the map.
						GameState2.postEvent(new int[] { (int) cellTargetMaps[i], (int) cellTargetIndices[i] }, 23);
						loadMap(this.cellTargetMaps[i], this.cellTargetIndices[i]);
					}
					Role.sessionId = 0;
					// After the switch, a pending warp on the new map makes the player path to
					// cell (row pendingWarp[2], column pendingWarp[1]). The goal moves one row
					// down when the cell below is also walkable. Slot 0 is cleared even when the
					// map does not match.
					if (pendingWarp[0] != 0) {
						if (GameState2.mapView.mapId == pendingWarp[0] && PathFinder.isWalkable(pendingWarp[2], pendingWarp[1])) {
							int targetCell = pendingWarp[2] * GameState2.mapView.width + pendingWarp[1];
							if (PathFinder.isWalkable(pendingWarp[2] + 1, pendingWarp[1])) {
								targetCell += GameState2.mapView.width;
							}
							PathFinder.goalCell = (short) targetCell;
							PathFinder.computePath(Role.localPlayerState.tileIndex, targetCell, Role.localPlayerState.path);
						}
						pendingWarp[0] = 0;
					}
					// Locks exits until the player leaves every box, as the guard above expects.
					if (this.cellTargetMaps != null) {
						lastMapId = this.cellTargetMaps[i];
					}
					return;
				}
			}
		}
		// Reached only when the player stands in no exit box, so the next entry into a box can
		// fire.
		lastMapId = 0;
	}

	/**
	 * Synchronized so two switches cannot interleave. Parsing, pathfinding setup, route building
	 * and player placement depend on each other and must stay in this order.
	 */
	public static synchronized void loadMap(short mapId, short targetIndex) {
		loading = false;
		try {
			// Asking for the map already loaded does nothing; unload sets loadedMapId to -1 so a
			// later request parses again.
			if (mapId == GameState2.loadedMapId) {
				return;
			}
			byte[] mapData;
			// With no cached bytes the current map stays loaded and only event 23 is posted, with
			// index 0.
			if ((mapData = getMapData(mapId)) == null) {
				GameState2.postEvent(new int[] { (int) mapId, 0 }, 23);
				return;
			}
			// The old map must release actors, targets and NPC views before the new instance takes
			// over GameState2.mapView.
			GameState2.mapView.unload();
			GameState2.mapView = null;
			GameState2.mapView = new GameMap();
			GameState2.mapView.parseMap(mapData);
			GameState2.mapView.mapId = mapId;
			// PathFinder reads the new tiles, so it runs after parseMap; buildPath and the
			// walkability checks below depend on it.
			PathFinder.loadMap(GameState2.mapView);
			GameState2.loadedMapId = mapId;
			Item.flushPending();
			// Keeps calling refreshScreen until GameState2.phase is no longer 4 or the current
			// action becomes 14.
			while (GameState2.phase == 4 && GameState.current.action != 14) {
				GameState2.refreshScreen();
			}
			GameDraw.mapScrollX = 0;
			GameDraw.mapScrollY = 0;
			lastMapId = mapId;
			buildPath();
			int targetCell;
			// The start cell comes from the requested exit index. If it is blocked,
			// PathFinder.nextStepFrom picks a nearby cell instead.
			if (!PathFinder.isWalkableIndex(targetCell = GameState2.mapView.getCellId(targetIndex))) {
				targetCell = PathFinder.nextStepFrom(targetCell);
			}
			int tileY = targetCell / GameState2.mapView.width;
			int tileX = targetCell % GameState2.mapView.width;
			// The row is kept between 2 and height - 3, and the player is then placed one row
			// below it. With height 30, row 0 gives row 3 and row 29 gives row 28.
			if (tileY < 2) {
				tileY = 2;
			} else if (tileY >= GameState2.mapView.height - 2) {
				tileY = GameState2.mapView.height - 3;
			}
			targetCell = (tileY + 1) * GameState2.mapView.width + tileX;
			Actors.setTileIndex(Role.localPlayerState, targetCell, Role.localPlayerState.savedFacing, GameState2.mapView);
			// Targets, aim point, escort and pet all start on the player's new pixel position, so
			// nothing slides across the map from the old coordinates.
			Actors.targetX = Actors.lastTargetX = Actors.aimX = Role.localPlayerState.pixelX;
			Actors.targetY = Actors.lastTargetY = Actors.aimY = Role.localPlayerState.pixelY;
			Role.localPlayerState.escortX = Role.localPlayerState.petX = Role.localPlayerState.pixelX;
			Role.localPlayerState.escortY = Role.localPlayerState.petY = Role.localPlayerState.pixelY;
			Role.localPlayerState.escortFacing = Role.localPlayerState.petFacing = Role.localPlayerState.extra;
			GameDraw.clampCameraToMap(Role.localPlayerState.pixelX, Role.localPlayerState.pixelY, GameState2.mapView);
			Role.localPlayerState.path.removeAllElements();
			// Resetting these makes the next updateView redraw the whole back buffer for the new
			// map.
			lastTileX = -1;
			lastTileY = -1;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			loading = true;
		}
	}

	/**
	 * Clears per-map state held by other classes as well as this instance's arrays. NPCs release
	 * their views before the vector is emptied, because the list is gone afterwards.
	 */
	public final void unload() {
		for (int j = 0; j < GameState2.pendingSlots.length; j++) {
			GameState2.pendingSlots[j] = GameState2.pendingFlags[j] = -1;
		}
		GameDraw.recentTargets.removeAllElements();
		Actors.spriteBuffer.removeAllElements();
		Role.localPlayerState.path.removeAllElements();
		if (Role.localPlayerState.target != null) {
			Role.localPlayerState.target.targeted = false;
			Role.localPlayerState.target = null;
		}
		Actors.visibleActors.removeAllElements();
		Actors.actors.removeAllElements();
		if (Role.localPlayerState.selected == true) {
			GameState2.pendingData = null;
			Role.localPlayerState.selected = false;
			// A selected player loses the selection, and event 66 is posted with no data.
			GameState2.postEventAlt(null, 66);
		}
		tiles = null;
		objects = null;
		cellIds = cellTargetMaps = null;
		// No map is loaded now, so entering this map again parses it again.
		GameState2.loadedMapId = -1;
		cellTargetIndices = null;
		cellNames = null;
		visibleItems.removeAllElements();
		visibleSprites.removeAllElements();
		Actors.imageCache.clear();
		for (int i = 0, j = this.npcs.size(); i < j; i++) {
			((PetCard) this.npcs.elementAt(i)).release(true);
		}
		npcs.removeAllElements();
		monsters.removeAllElements();
		drops.removeAllElements();
	}
	
	/**
	 * The key is mapId % 1000, so ids 12 and 1012 share one slot. Returns null when that key is
	 * not cached.
	 */
	private static byte[] getMapData(short mapId) {
		Object o;
		if ((o = dataCache.get(new Short((short) (mapId % 1000)))) == null) {
			return null;
		}
		return (byte[]) o;
	}

	/**
	 * One bit per key across two longs: keys 1 to 64 use bit key - 1 of flagsLow, and larger keys
	 * use bit key - 65 of flagsHigh. Example: key 3 is flagsLow bit 2, and key 70 is flagsHigh bit
	 * 5.
	 */
	private static boolean isFlagSet(short mapId) {
		short s;
		if ((s = (byte) (mapId % 1000)) > 64) {
			long l = 1L << s - 65;
			if ((GameState2.flagsHigh & l) == l) {
				return true;
			}
			return false;
		}
		long l = 1L << s - 1;
		if ((GameState2.flagsLow & l) == l) {
			return true;
		}
		return false;
	}
	
	/**
	 * Clears the same bit that isFlagSet tests.
	 */
	private static void clearFlag(short mapId) {
		short s;
		if ((s = (byte) (mapId % 1000)) > 64) {
			GameState2.flagsHigh &= ~(1L << s - 65);
		} else {
			GameState2.flagsLow &= ~(1L << s - 1);
		}
	}

	/**
	 * Stores the bytes and sets the key's flag bit, so later parses do not request this map again.
	 * If put returns an evicted key, that key's bit is cleared so it can be requested again.
	 */
	public static void cacheMapData(short mapId, byte[] data) {
		short s = (byte) (mapId % 1000);
		Object o = dataCache.put(new Short(s), data);
		if (s > 64) {
			GameState2.flagsHigh |= 1L << s - 65;
		} else {
			GameState2.flagsLow |= 1L << s - 1;
		}
		if (o != null) {
			clearFlag(((Short) o).shortValue());
		}
	}

	/**
	 * Starting with bitIndex 8 makes the first readBit load data[0].
	 */
	private void initBitReader(byte[] data) {
		this.bitData = data;
		this.bitPos = 0;
		this.bitIndex = 8;
		this.bitBuffer = 0;
	}

	// next bit, most significant first; -1 once the data is exhausted
	private byte readBit() {
		if (this.bitIndex == 8) {
			if (this.bitPos >= this.bitData.length) {
				return -1;
			}
			this.bitBuffer = this.bitData[this.bitPos++];
			this.bitIndex = 0;
		}
		// The mask keeps only one bit below 256, so the sign extension of the byte does not
		// matter. Example: for byte 0xA0 the first read uses mask 128, bitIndex becomes 1, and
		// 0x80 >>> 7 gives 1.
		int mask = 128 >>> this.bitIndex;
		this.bitIndex++;
		return (byte) ((this.bitBuffer & mask) >>> 8 - this.bitIndex);
	}

	/**
	 * Builds the value most significant bit first. Example: bits 1, 0, 1 give 5. Past the end each
	 * -1 is added at its weight, so three bits there give -7.
	 */
	private int readBits(int count) {
		int j = 0;
		for (int k = 0; k < count; k++) {
			j += (readBit() << count - 1 - k);
		}
		return j;
	}

	/**
	 * Recursive power of two, treating any k of 0 or less as 2^0. Example: pow2(5) is 32.
	 */
	private static int pow2(int k) {
		if (k <= 0) {
			return 1;
		}
		int m = pow2(--k);
		return m * 2;
	}

	/**
	 * Sum of 2^0 through 2^k, which equals 2^(k+1) - 1. Example: sumPow2(2) is 7.
	 */
	private static int sumPow2(int k) {
		int m = 0;
		for (int n = 0; n <= k; n++) {
			m += pow2(n);
		}
		return m;
	}

	/**
	 * Setting bitIndex to 8 drops the rest of the current byte, so every string starts on a byte
	 * boundary.
	 */
	private String readString() throws IOException {
		this.bitIndex = 8;
		return readStringData();
	}

	private String readStringData() throws IOException {
		// An 8-bit length, so 0 to 255 characters, each read as a 16-bit char.
		int i = readBits(8);
		StringBuffer buffer = new StringBuffer();
		for (int j = 0; j < i; j++) {
			buffer.append((char) readBits(16));
		}
		return buffer.toString();
	}

	private void setTile(int tileId, int transform, int cellIndex, int rotation, byte mapWidth, byte mapHeight) {
		// With rotation 1 the stream runs down each column. Example: width 4, height 3, stream
		// index 5 gives 5 % 3 = 2 and 5 / 3 = 1, which maps to cell 1 + 2 * 4 = 9, row 2 column 1.
		if (rotation == 1) {
			int col = cellIndex % mapHeight;
			int row = cellIndex / mapHeight;
			cellIndex = row + col * mapWidth;
		}
		// Cells past the array end are dropped. This absorbs run lengths that overshoot the map.
		if (cellIndex * 2 + 1 >= this.tiles.length) {
			return;
		}
		// Stream transforms 6 and 7 become 7 and 8 in the stored array, while -1 for empty cells
		// passes through.
		if (transform == 6) {
			transform = 7;
		}  else if (transform == 7) {
			transform = 8;
		}
		this.tiles[cellIndex * 2] = (byte)tileId;
		this.tiles[cellIndex * 2 + 1] = (byte)transform;
	}

	/**
	 * Reads one map record in a fixed order: field widths, bases, map header, run-length tiles,
	 * objects, exits, NPCs, monster kinds, drops. Every later read depends on the widths read
	 * first. An exception stops parsing where it happened and leaves the fields filled so far.
	 */
	private void parseMap(byte[] data) {
		try {
			this.initBitReader(data);

			byte idWidth = (byte) this.readBits(5);
			byte colWidth = (byte) this.readBits(5);
			byte rowWidth = (byte) this.readBits(5);
			byte idCountWidth = (byte) this.readBits(5);
			byte cellIdWidth = (byte) this.readBits(5);
			byte cellTargetIndexWidth = (byte) this.readBits(5);
			byte monsterImageBits = (byte) this.readBits(5);
			byte monsterStockBits = (byte) this.readBits(5);
			byte monsterCountBits = (byte) this.readBits(5);
			byte monsterIdBits = (byte) this.readBits(5);
			byte npcCountBits = (byte) this.readBits(5);
			byte npcTemplateIdBits = (byte) this.readBits(5);
			byte npcKindBits = (byte) this.readBits(5);
			byte npcSpriteIdBits = (byte) this.readBits(5);
			byte npcPriceBits = (byte) this.readBits(5);
			byte dropCountBits = (byte) this.readBits(5);
			byte dropKindBits = (byte) this.readBits(5);
			byte dropIdBits = (byte) this.readBits(5);
			byte tileIndexOffsetBits = (byte) this.readBits(5);
			byte objectGidBits = (byte) this.readBits(5);
			int tileIndexBase = this.readBits(20);
			int baseTransform = this.readBits(20);
			int monsterKindBase = this.readBits(20);
			int npcTemplateBase = this.readBits(20);
			int dropBase = this.readBits(20);
			// Three 8-bit header fields that are read but not kept.
			this.readBits(8);
			this.readBits(8);
			this.readBits(8);

			this.mapId = (short) this.readBits(idWidth);
			this.name = this.readString();
			this.width = (byte) this.readBits(7);
			this.height = (byte) this.readBits(7);
			// One or two cells are packed per group, and a run repeats the whole group.
			byte rlePackCount = (byte) (this.readBits(1) + 1);
			int rotation = this.readBits(1);
			int rleTwoBitCount = this.readBits(1);
			// Object gids above this value are stored negated, as measured past it, in the objects
			// loop below.
			int waterTransform = this.readBits(8);
			this.tileSize = (byte) this.readBits(7);
			// Thirteen header bits that are read but not kept.
			this.readBits(13);
			this.tilesetId = (byte) this.readBits(8);
			int tileCount = this.width * this.height;
			this.tiles = new byte[tileCount * 2];
			short prevTile = 0;
			short prevTransform = 0;
			short startIndex = 0;
			// Each pass reads one group of cells, then a run count of further copies of that
			// group.
			while (startIndex < tileCount / rlePackCount) {
				int groupIndex = startIndex;
				for (int i = 0; i < rlePackCount; ++i) {
					short tileIndex = (short) this.readBits(tileIndexOffsetBits);
					short idx = (short) (i + groupIndex * rlePackCount);
					// The all-ones value of the index width marks an empty cell; with 6 bits that
					// is 63.
					if (tileIndex != pow2(tileIndexOffsetBits) - 1) {
						prevTile = (short) (tileIndex + tileIndexBase);
						prevTransform = (short) this.readBits(3);
					} else { // all-ones index marks an empty cell
						prevTile = 0;
						prevTransform = (short) -1;
					}
					this.setTile(prevTile, prevTransform, idx, rotation, this.width, this.height);
				}
				// Run bits: with rleTwoBitCount set, bit 0 gives 0, bits 1 0 give 1 and bits 1 1
				// give 2; otherwise a plain 2-bit value is read. The offset added below makes the
				// ranges follow on: 1 bit covers runs 1 to 2, 2 bits 3 to 6, 3 bits 7 to 14.
				int runBits = rleTwoBitCount == 1 ? (this.readBit() == 0 ? 0 : this.readBit() + 1) : this.readBits(2);
				int runLength = this.readBits(runBits);
				if (runBits != 0) {
					runLength += sumPow2(runBits - 1);
				}
				for (int i = 1; i <= runLength; ++i) {
					for (int k = 0; k < rlePackCount; ++k) {
						short idx = (short) (k + (groupIndex + i) * rlePackCount);
						this.setTile(prevTile, prevTransform, idx, rotation, this.width, this.height);
					}
				}
				// The next group starts after the group just read and all its copies.
				startIndex = (short) (groupIndex + runLength + 1);
			}
			if (rlePackCount != 1) {
				// With two cells per group and an odd cell count, the last cell is read on its own
				// after the runs.
				int leftCount = tileCount % rlePackCount;
				for (int i = 1; i <= leftCount; ++i) {
					short tileIndex = (short) this.readBits(tileIndexOffsetBits);
					short idx = (short) (tileCount - leftCount + i - 1);
					if (tileIndex != pow2(tileIndexOffsetBits) - 1) {
						prevTransform = (short) this.readBits(3);
						prevTile = (short) (tileIndex + tileIndexBase);
					} else {
						prevTile = 0;
						prevTransform = (short) -1;
					}
					this.setTile(prevTile, prevTransform, idx, rotation, this.width, this.height);
				}
			}
			// A 10-bit count, so up to 1023 objects. Example: threshold 100 and gid 103 store -3.
			// A direction bit of 1 is stored as 4, which buildSpriteFrames treats as mirrored.
			int objectCount = this.readBits(10);
			this.objects = new byte[objectCount * 4];
			for (int i = 0; i < objectCount; ++i) {
				short idx = (short) i;
				short gid = (short) (this.readBits(objectGidBits) + baseTransform);
				if (gid > waterTransform) gid = (short)((gid - waterTransform) * -1);
				short dir = (short) this.readBits(1);
				if (dir == 1) dir = 4;
				this.objects[idx * 4] = (byte) gid;
				this.objects[idx * 4 + 1] = (byte) dir;
				this.objects[idx * 4 + 2] = (byte) this.readBits(colWidth);
				this.objects[idx * 4 + 3] = (byte) this.readBits(rowWidth);
			}
			byte n = (byte) this.readBits(idCountWidth);
			this.cellIds = new short[n];
			this.cellTargetMaps = new short[n];
			this.cellNames = new String[n];
			this.cellTargetIndices = new byte[n];
			// [0] holds the count, ids to request start at [2]
			short[] requestedMapIds = new short[n + 2];
			for (int i = 0; i < n; i++) {
				this.cellIds[i] = (short) this.readBits(cellIdWidth);
				this.cellTargetMaps[i] = (short) this.readBits(idWidth);
				this.cellNames[i] = this.readString();
				this.cellTargetIndices[i] = (byte) this.readBits(cellTargetIndexWidth);

				// A target map is requested only if its flag bit is clear, meaning it is not
				// cached, and it is not already in the list. The list is posted as event 81 after
				// parsing.
				if (this.cellTargetMaps[i] > 0) {
					boolean alreadyListed = false;
					if (isFlagSet(this.cellTargetMaps[i])) {
						alreadyListed = true;
					}
					if (!alreadyListed) {
						for (int k = 0; k < requestedMapIds[0]; ++k) {
							if (this.cellTargetMaps[i] != requestedMapIds[2 + k])
								continue;
							alreadyListed = true;
							break;
						}
					}
					if (!alreadyListed) {
						++requestedMapIds[0];
						requestedMapIds[requestedMapIds[0] + 1] = this.cellTargetMaps[i];
					}
				}
			}
			int npcCount = this.readBits(npcCountBits);
			Vector missingImages = new Vector();
			// Every NPC whose sprite is not in Actors.imageCache is added once to missingImages,
			// tagged 2; monster images are tagged 1 below.
			for (int i = 0; i < npcCount; ++i) {
				PetCard npc = new PetCard();
				npc.templateId = (short) (this.readBits(npcTemplateIdBits) + npcTemplateBase);
				npc.displayName = this.readString();
				npc.kind = (byte) this.readBits(npcKindBits);
				npc.tileCol = (byte) this.readBits(colWidth);
				npc.tileRow = (byte) this.readBits(rowWidth);
				npc.price = this.readBits(npcPriceBits);
				npc.spriteId = (byte) this.readBits(npcSpriteIdBits);
				if (GameDraw.loadCachedImage(npc.spriteId & 255, Actors.imageCache, "/npc/") == null) {
					ResourceData.addUniqueEntry(missingImages, npc.spriteId & 255, 2);
				}
				// Called after the NPC's fields are set.
				npc.initView(this);
				this.npcs.addElement(npc);
			}
			// The kind count uses monsterCountBits, the same width as the number of monsters read
			// for each kind.
			int monsterKindCount = this.readBits(monsterCountBits);
			// CityData.names and CityData.kindTiles are static and replaced on every parse, indexed
			// by kind.
			CityData.names = new String[monsterKindCount];
			CityData.kindTiles = new byte[monsterKindCount * 2];
			for (int i = 0; i < monsterKindCount; ++i) {
				CityData.names[i] = this.readString();
				short k = (short) this.readBits(monsterImageBits);
				// A name such as one ending in "(12)" raises maxLevel to 12 if it was lower. Text
				// between the parentheses that is not numeric is only logged.
				int openParen = CityData.names[i].indexOf("(");
				int closeParen = CityData.names[i].indexOf(")");
				if (openParen > -1 && closeParen > -1) {				
					String levelStr;
					if (GameDraw.isNumeric((levelStr = CityData.names[i].substring(openParen + 1, closeParen)))) {
						int level = Integer.parseInt(levelStr);
						if (this.maxLevel < level) {
							this.maxLevel = (byte) level;
						}
					} else System.out.println("monst level is not num");
				}
				// A negative image index marks monsters that do not roam. Its absolute value is
				// kept, and that value mod 100 picks the image.
				boolean positive = k >= 0;
				if (!positive) {
					k = (short) (-k);
				}
				if (ResourceData.loadAndCache("/mo/", k % 100, ResourceData.cacheSmall) == null) {
					ResourceData.addUniqueEntry(missingImages, k % 100, 1);
				}
				// One stock value applies to every monster of this kind.
				int stock = this.readBits(monsterStockBits);
				int t = this.readBits(monsterCountBits);
				for (int j = 0; j < t; ++j) {
					CityData monster = new CityData();
					monster.kindIndex = (byte) i;
					monster.roams = positive;
					monster.tileIndex = k;
					monster.stockpile = stock;
					monster.id = (short) (this.readBits(monsterIdBits) + monsterKindBase);
					monster.col = (byte) this.readBits(colWidth);
					monster.row = (byte) this.readBits(rowWidth);
					// For each kind, the col and row of the middle monster (j == t / 2, e.g.
					// the third of 5) go into kindTiles. Kinds with no monsters keep zeros.
					if (j == t / 2) {
						CityData.kindTiles[i * 2] = monster.col;
						CityData.kindTiles[i * 2 + 1] = monster.row;
					}
					monster.setup(this);
					this.monsters.addElement(monster);
				}
			}
			// Event 187 is posted only when some image was not found.
			if (!missingImages.isEmpty()) {
				GameState2.postEvent(missingImages, 187);
			}
			// dropCountBits sizes both the number of groups and the count within each group. Every
			// drop gets the same fixed 4-byte payload.
			int dropGroupCount = this.readBits(dropCountBits);
			for (int i = 0; i < dropGroupCount; ++i) {
				byte tileIndex = (byte) this.readBits(dropKindBits);
				int dropCount = this.readBits(dropCountBits);
				for (int j = 0; j < dropCount; ++j) {
					CityData dropItem = new CityData();
					dropItem.payload = new byte[] { 105, 0, 0, 0 };
					dropItem.tileIndex = tileIndex;
					dropItem.id = (short) (this.readBits(dropIdBits) + dropBase);
					dropItem.col = (byte) this.readBits(colWidth);
					dropItem.row = (byte) this.readBits(rowWidth);
					this.drops.addElement(dropItem);
				}
			}
			if (requestedMapIds[0] > 0) {
				GameState2.postEventAlt(requestedMapIds, 81);
			}
			// Runs last because it needs tilesetId; it also clears mapImage.
			loadPalette();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The stream is released on both success and failure.
			this.bitData = null;
		}
	}

	/**
	 * Acts only on the map whose name matches the escaped string. It orders that map's NPCs by
	 * path length from the first exit without a target, chains paths through them in that order,
	 * and ends at an exit with a target map. Every fourth element of each computed path is added
	 * once to visitedIds.
	 */
	private static void buildPath() {
		visitedIds.removeAllElements();
		if (GameState2.mapView.name.equals("\u8bd5\u70bc\u573a")) {
			int targetCell = GameState2.mapView.getCellId(-1);
			Vector vec = new Vector();
			Vector pathCache = new Vector();
			for (int i = 0; i < GameState2.mapView.npcs.size(); i++) {
				PetCard pt = (PetCard) GameState2.mapView.npcs.elementAt(i);
				PathFinder.computePath(targetCell, pt.tileRow * GameState2.mapView.width + pt.tileCol, pathCache);
				// Insertion sort by path length: a new NPC goes before the first entry with a
				// longer path, otherwise at the end. Example: lengths [5, 9] plus 7 give [5, 7,
				// 9]; equal lengths keep parse order.
				if (!vec.isEmpty()) {
					int size = vec.size();
					for (int j = 0; j < size; j++) {
						int[] src = (int[]) vec.elementAt(j);
						if (src[1] > pathCache.size()) {
							int[] dst = new int[] { pt.templateId, pathCache.size() };
							vec.insertElementAt(dst, j);
							break;
						} else if (j == vec.size() - 1) {
							int[] dst = new int[] { pt.templateId, pathCache.size() };
							vec.addElement(dst);
							break;
						}
					}
				} else {
					int[] dst = new int[] { pt.templateId, pathCache.size() };
					vec.addElement(dst);
				}
			}
			// Each leg starts where the previous one ended; after the loop targetCell is the last
			// NPC's cell.
			int backCell = targetCell;
			for (int i = 0; i < vec.size(); i++) {
				int[] src = (int[]) vec.elementAt(i);
				PetCard pt = findNpcById(src[0]);
				targetCell = pt.tileRow * GameState2.mapView.width + pt.tileCol;
				PathFinder.computePath(backCell, targetCell, pathCache);
				for (int j = 0; j < pathCache.size(); j += 4) {
					Integer db = (Integer) pathCache.elementAt(j);
					if (!visitedIds.contains(db)) {
						visitedIds.addElement(db);
					}
				}
				backCell = targetCell;
			}
			backCell = targetCell;
			// Picks the last exit that has a target map. If there is none, the final leg starts
			// and ends at the same cell.
			for (int i = 0; i < GameState2.mapView.cellTargetMaps.length; i++) {
				if (GameState2.mapView.cellTargetMaps[i] > 0) {
					backCell = GameState2.mapView.cellIds[i];
				}
			}
			PathFinder.computePath(targetCell, backCell, pathCache);
			for (int j = 0; j < pathCache.size(); j += 4) {
				Integer integer = (Integer) pathCache.elementAt(j);
				if (!visitedIds.contains(integer)) {
					visitedIds.addElement(integer);
				}
			}
			pathCache.removeAllElements();
			vec.removeAllElements();
		}
	}

	/**
	 * Returns the first NPC of the current map with this templateId, or null if none matches.
	 */
	public static PetCard findNpcById(int id) {
		int count;
		if ((count = GameState2.mapView.npcs.size()) > 0) {
			for (int i = 0; i < count; ++i) {
				PetCard t;
				if ((t = (PetCard) GameState2.mapView.npcs.elementAt(i)).templateId != id)
					continue;
				return t;
			}
		}
		return null;
	}

	/**
	 * Returns the first entry of the given vector with this id, or null; every element is cast to
	 * CityData.
	 */
	public static CityData findMonsterById(int id, Vector vector) {
		int count;
		if ((count = vector.size()) > 0) {
			for (int i = 0; i < count; ++i) {
				CityData monster;
				if ((monster = (CityData) vector.elementAt(i)).id != id)
					continue;
				return monster;
			}
		}
		return null;
	}

	/**
	 * Layout: two skipped bytes, two header bytes, unsigned entry count, unsigned composite count,
	 * a 16-bit total part count, then six-byte entries. Each entry with id 220 or more is followed
	 * by its part count and its six-byte parts. On error the arrays stay partly filled, and the
	 * stream is always closed.
	 */
	public static void loadMapTiles(int mapIndex) {
		DataInputStream stream = new DataInputStream(GameDraw.openResource("/mapc/" + mapIndex + ".bin"));
		try {
			stream.readByte();
			stream.readByte();
			mapHeader = new byte[2];
			mapHeader[0] = stream.readByte();
			mapHeader[1] = stream.readByte();
			int entryCount = stream.readByte() & 255;
			tileEntries = new byte[entryCount * 6];
			int compositeCount = stream.readByte() & 255;
			// buildSpriteFrames indexes partCounts with entry index - compositeOffset, so entries of
			// 220 or more must be the last compositeCount entries.
			compositeOffset = entryCount - compositeCount;
			partCounts = new byte[compositeCount];
			int total = stream.readShort();
			partRecords = new byte[total * 6];
			int compositeIndex = 0, recordIndex = 0;
			for (int i = 0; i < entryCount; ++i) {
				tileEntries[i * 6] = stream.readByte();
				tileEntries[i * 6 + 1] = stream.readByte();
				tileEntries[i * 6 + 2] = stream.readByte();
				tileEntries[i * 6 + 3] = stream.readByte();
				tileEntries[i * 6 + 4] = stream.readByte();
				tileEntries[i * 6 + 5] = stream.readByte();
				if ((tileEntries[i * 6] & 255) >= 220) {
					int partCount = stream.readByte();
					partCounts[compositeIndex] = (byte) partCount;
					++compositeIndex;
					for (int k = 0; k < partCount; ++k) {
						partRecords[recordIndex * 6] = stream.readByte();
						partRecords[recordIndex * 6 + 1] = stream.readByte();
						partRecords[recordIndex * 6 + 2] = stream.readByte();
						partRecords[recordIndex * 6 + 3] = stream.readByte();
						partRecords[recordIndex * 6 + 4] = stream.readByte();
						partRecords[recordIndex * 6 + 5] = stream.readByte();
						++recordIndex;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Negative ids return null at once. Otherwise the image is loaded through imageCache from
	 * "/mapc/".
	 */
	public static Image getTileImage(int tileId) {
		if (tileId < 0) {
			return null;
		}
		return GameDraw.loadCachedImage(tileId, imageCache, "/mapc/");
	}

	/**
	 * Same as getTileImage but uses bgImageCache and "/mapc/bgz/".
	 */
	public static Image getBgImage(int imageId) {
		if (imageId < 0) {
			return null;
		}
		return GameDraw.loadCachedImage(imageId, bgImageCache, "/mapc/bgz/");
	}

	// redraws only the tile strips that scrolled into the wrapping back buffer
	private void updateView(Graphics g, int screenX, int screenY) {
		// Work happens only when the camera crosses into a new tile. The first refresh, or a jump
		// of a whole view in either direction, redraws everything. Otherwise only the newly
		// exposed column strip and row strip are drawn.
		int tileX = screenX / tileSize;
		int tileY = screenY / tileSize;
		if (tileX != lastTileX || tileY != lastTileY) {
			g.setClip(0, 0, viewWidth, viewHeight);
			int lastCol = lastX / tileSize;
			int lastRow = lastY / tileSize;
			if ((lastTileX == -1 && lastTileY == -1)
					|| Math.abs(tileX - lastCol) >= viewCols
					|| Math.abs(tileY - lastRow) >= viewRows) {
				this.drawTiles(tileX, tileY, tileX + viewCols, tileY + viewRows);
			} else {
				// Example with viewCols 16 and tileSize 16: moving from x 0 to x 16 gives baseCol
				// 0, fromCol 1 and a column strip 16..17, so only column 16 is repainted. The row
				// strip is then empty because the row did not change.
				int baseCol = screenX >= lastX ? lastCol : tileX;
				int baseRow = screenY >= lastY ? lastRow : tileY;
				int fromCol = tileX + lastCol - baseCol;
				int fromRow = tileY + lastRow - baseRow;
				int stripColStart = lastX < screenX ? baseCol + viewCols : baseCol;
				int stripColEnd = stripColStart - baseCol + fromCol;
				// An empty strip while the pixel position moved is widened to one column. Without
				// movement it stays empty and drawTiles returns early.
				if (stripColStart == stripColEnd) {
					if (screenX > lastX) {
						--stripColStart;
					} else if (screenX < lastX) {
						++stripColEnd;
					}
				}
				int stripRowStart = (lastY <= screenY) ? fromRow : baseRow;
				this.drawTiles(stripColStart, stripRowStart, stripColEnd, stripRowStart + viewRows);
				int rowStripStart = (lastY < screenY) ? baseRow + viewRows : baseRow;
				int rowStripEnd = (lastY < screenY) ? fromRow + viewRows : fromRow;
				// Same widening for the row strip when the row did not change in tile terms but
				// the pixel position moved vertically.
				if (rowStripStart == rowStripEnd) {
					if (screenY > lastY) {
						--rowStripStart;
					} else if (screenY < lastY) {
						++rowStripEnd;
					}
				}
				this.drawTiles(fromCol, rowStripStart, baseCol + viewCols, rowStripEnd);
			}
			lastTileX = tileX;
			lastTileY = tileY;
		}
		GameMap.lastX = screenX;
		GameMap.lastY = screenY;
	}

	/**
	 * End bounds are clamped to the map and are exclusive. Tiles land in the buffer modulo its
	 * size. Example: viewWidth 256, column 20 gives px 320 and destX 64.
	 */
	private void drawTiles(int startCol, int startRow, int endCol, int endRow) {
		byte width = this.width;
		byte height = this.height;
		if (endCol > width) {
			endCol = width;
		}
		if (endRow > height) {
			endRow = height;
		}
		if (startCol == endCol || startRow == endRow) {
			return;
		}
		for (int j = startRow; j < endRow; ++j) {
			for (int i = startCol; i < endCol; ++i) {
				int px = i * tileSize;
				int destX = px % viewWidth;
				int destY = j * tileSize % viewHeight;
				byte tileId = this.tiles[(j * this.width + i) * 2];
				byte transform = this.tiles[(j * this.width + i) * 2 + 1];
				// The source rectangle comes from the tile index. Example: a 128-pixel-wide
				// tileset image with 16-pixel tiles has 8 tiles per row, so tile 19 is copied from
				// (48, 32).
				int tilesPerRow = (mapHeader[0] & 255) / tileSize;
				GameDraw.drawTransformedImage(canvasGraphics, getTileImage(this.tilesetId), destX, destY, tileId % tilesPerRow * tileSize,
						tileId / tilesPerRow * tileSize, tileSize, tileSize, transform);
			}
		}
	}

	/**
	 * Copies the wrapping buffer to the screen in four rectangles split at the wrap point.
	 * Example: viewWidth 240 and camera x 300 give x2 60, a 180-wide left piece from buffer x 60
	 * and a 60-wide right piece from buffer x 0.
	 */
	private static void drawTileWrap(Graphics g, Image image, int xDest, int yDest, int x, int y) {
		int x2 = x * tileSize / tileSize % viewWidth;
		int y2 = y * tileSize / tileSize % viewHeight;
		int leftWidth = viewWidth - x2;
		int rightWidth = viewWidth - leftWidth;
		int topHeight = viewHeight - y2;
		int bottomHeight = viewHeight - topHeight;
		GameDraw.drawTransformedImage(g, image, xDest, yDest, x2, y2, leftWidth, topHeight, 0);
		GameDraw.drawTransformedImage(g, image, xDest + leftWidth, yDest, x2 - rightWidth, y2, rightWidth, topHeight, 0);
		GameDraw.drawTransformedImage(g, image, xDest, yDest + topHeight, x2, y2 - bottomHeight, leftWidth, bottomHeight, 0);
		GameDraw.drawTransformedImage(g, image, xDest + leftWidth, yDest + topHeight, x2 - rightWidth, y2 - bottomHeight, rightWidth, bottomHeight, 0);
	}

	/**
	 * Draws every tile touching the pixel rectangle at coordinates relative to its top-left. The
	 * +1 covers a partly visible last row and column, and the ends are clamped to the map.
	 */
	public final void drawArea(Graphics g, int startPixelX, int startPixelY, int widthPixel, int heightPixel) {
		int firstRow = startPixelY / tileSize;
		int firstCol = startPixelX / tileSize;
		int endRow = (startPixelY + heightPixel) / tileSize + 1;
		int endCol = (startPixelX + widthPixel) / tileSize + 1;
		if (endRow > this.height) {
			endRow = this.height;
		}
		if (endCol > this.width) {
			endCol = this.width;
		}
		for (int row = firstRow; row < endRow; row++) {
			for (int col = firstCol; col < endCol; col++) {
				int tileX = col * tileSize - startPixelX;
				int tileY = row * tileSize - startPixelY;				
				byte tileId = this.tiles[(row * this.width + col) << 1];
				byte transform = this.tiles[(row * this.width + col << 1) + 1];
				int tilesPerRow = (mapHeader[0] & 255) / tileSize;
				GameDraw.drawTransformedImage(g, getTileImage(this.tilesetId), tileX, tileY, 
									   tileId % tilesPerRow * tileSize,
									   tileId / tilesPerRow * tileSize, 
									   tileSize, tileSize, transform);	
			}
		}
	}

	/**
	 * Without an overlay buffer the visible area is painted directly each frame. With one, the
	 * buffer is refreshed through canvasGraphics and then copied from overlayImage.
	 */
	public final void draw(Graphics g) {
		if (overlayImage == null) {
			drawArea(g, GameDraw.cameraX, GameDraw.cameraY, GameDraw.screenWidth, GameDraw.screenHeight);
		} else {
			int cameraX = GameDraw.cameraX;
			int cameraY = GameDraw.cameraY;
			this.updateView(canvasGraphics, cameraX, cameraY);
			GameMap.drawTileWrap(g, overlayImage, 0, 0, cameraX, cameraY);
		}
	}

	/**
	 * Each object's id is matched against tileEntries by linear search, and objects without an
	 * entry are skipped. The object's box is bottom-aligned to its cell. Example: tileSize 16, row
	 * 5, height 40 gives y = 80 - 40 + 16 = 56. Screen positions are fixed here, so this must run
	 * again whenever the view moves.
	 */
	public final void collectVisibleObjects(int viewX, int viewY, int viewW, int viewH) {
		this.visibleItems.removeAllElements();
		this.visibleSprites.removeAllElements();
		for (int count = this.objects.length / 4, i = 0; i < count; i++) {
			int id = this.objects[(i << 2)] & 255;
			int gidIdx = -1;
			for (int l = 0; l < tileEntries.length / 6; l++) {
				if (id == (tileEntries[(l * 6) ] & 255)) {
					gidIdx = l;
					break;
				}
			}
			if (gidIdx < 0)
				continue;
			byte transform = this.objects[(i << 2) + 1];
			byte row = this.objects[(i << 2) + 2];
			byte col = this.objects[(i << 2) + 3];
			short offsetX = (short) tileEntries[gidIdx * 6 + 1];
			short objWidth = (short) (tileEntries[(gidIdx * 6) + 4] & 0xFF);
			short objHeight = (short) (tileEntries[(gidIdx * 6) + 5] & 0xFF);
			short objX = (short) (col * tileSize - offsetX);
			short objY = (short) (row * tileSize - objHeight + tileSize);
			int baseY = row * tileSize;
			if (GameDraw.rectsIntersect(objX, objY, objWidth, objHeight, (short) (viewX - 0), (short) (viewY - 0), viewW, viewH)) {
				int[] entry;
				// Plain objects keep screen x, y, width and height in slots 5 to 8. Composites
				// keep their visibleSprites index in slot 5. Both end with baseY, the pixel top of
				// their row.
				if (id < 220) {
					entry = new int[] { gidIdx, id, row, col, transform, 0 + objX - viewX, 0 + objY - viewY, objWidth, objHeight, baseY };
				} else {
					entry = new int[] { gidIdx, id, row, col, transform, this.visibleSprites.size(), baseY };
					this.visibleSprites.addElement(buildSpriteFrames(entry, viewX, viewY));
				}
				this.visibleItems.addElement(entry);
			}
		}
	}
	
	/**
	 * Builds one {image id, screen x, screen y, transform} frame per part. array must be a
	 * composite entry from collectVisibleObjects, with the tileEntries index in slot 0.
	 */
	private static int[][] buildSpriteFrames(int[] array, int x, int y) {
		// Part records of composite entries are stored back to back: with counts 3, 2 and 4, entry
		// compositeIndex = 2 starts at record 5.
		int compositeIndex = array[0]- compositeOffset;
		byte count = partCounts[compositeIndex];
		int offset = 0;
		// The offset of this entry's first part record is the sum of the counts before it.
		for (int i = 0; i < partCounts.length && i != compositeIndex; i++) {
			offset += partCounts[i];
		}
		int[][] spriteFrames = new int[count][4];
		byte width = tileEntries[array[0] * 6 + 4];
		byte height = tileEntries[array[0] * 6 + 5];
		byte col = tileEntries[array[0] * 6 + 3];
		byte startX = tileEntries[array[0] * 6 + 1];
		for (int i = 0; i < count; i++) {
			int tileId = partRecords[(offset + i) * 6] & 255;
			byte transform = partRecords[(offset + i) * 6 + 1];
			int partX = partRecords[(offset + i) * 6 + 2] & 255;
			int partY = partRecords[(offset + i) * 6 + 3] & 255;
			int partWidth = partRecords[(offset + i) * 6 + 4] & 255;
			short curX = (short) (array[3] * tileSize - startX + partX);
			short curY = (short) (array[2] * tileSize - (height & 255) + tileSize + partY);
			if (array[4] == 4) {
				// mirrored object: flip the part horizontally
				curX = (short) (array[3]* tileSize + col * tileSize - ( width - startX) + (width - partWidth - partX));
				if (transform == 4) {
					transform = 0;
				} else if (transform == 0) {
					transform = 4;
				}
			}
			spriteFrames[i][0] = tileId;
			spriteFrames[i][1] = 0 + curX - x;
			spriteFrames[i][2] = 0 + curY - y;
			spriteFrames[i][3] = transform;
		}	
		return spriteFrames;
	}
	
	/**
	 * Plain objects are one image drawn at the position cached in the entry, and nothing is drawn
	 * if that image is missing. Composite objects draw the part frames at the index stored in slot
	 * 5.
	 */
	public final void drawObject(Graphics g, int[] array) {
		Image image;
		if (array[1] < 220) {
			if ((image = getBgImage(array[1])) == null) return;
			GameDraw.drawTransformedImage(g, image, array[5], array[6], 0, 0, array[7], array[8], array[4]); 
		} else {
			drawSprite(g, array[5]);
		}
	}

	/**
	 * Parts are drawn in order. The first missing image ends the loop, so the parts after it are
	 * not drawn. Each part's size comes from tileEntries, indexed by the part's image id.
	 */
	private void drawSprite(Graphics g, int spriteFrameIdx) {
		int partY,partX;
		Image image;
		int[][] spriteFrames = (int[][]) this.visibleSprites.elementAt(spriteFrameIdx);
		for (int i = 0; i < spriteFrames.length; i++) {
			if ((image = getBgImage(spriteFrames[i][0])) == null) return;
			partX = spriteFrames[i][1];
			partY = spriteFrames[i][2];
			GameDraw.drawTransformedImage(g, image, partX, partY, 0, 0, tileEntries[(spriteFrames[i][0] * 6) + 4] & 255, 
					tileEntries[(spriteFrames[i][0] * 6) + 5] & 255, spriteFrames[i][3]);
		}
	}
}
