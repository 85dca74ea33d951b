/*
 * Turns a GameMap into a grid of walkable and blocked cells, then finds routes by breadth-first
 * search over four neighbours. Cells are indexed as row * mapWidth + column, and blockGrid holds
 * both the blocking marks and the costs of the running search, so loadMap must run before any
 * search and clearVisited wipes old costs at the start of each one. computePath floods costs
 * outward from the start, and buildPath follows them downward from the end. All state is static
 * and the search entry points are synchronized on the class.
 */
import java.util.Vector;

public final class PathFinder {
   public static byte   mapWidth;
   public static byte   mapHeight;
   // -2 marks a blocked cell, -1 an unvisited one, otherwise the search cost
   public static byte[] blockGrid;
   public static int    cellCount;
   public static short  nearestGoal;
   public static short  goalCell = -1;
   public static byte[][] directions = {
      {0, -1}, {0, 1}, {-1, 0}, {1, 0}
   };

   public static void loadMap(GameMap map) {
      mapWidth = map.width;
      mapHeight = map.height;
      // blockGrid starts all zero, so unblocked cells read as cost 0 until clearVisited sets them
      // to -1.
      cellCount = mapHeight * mapWidth;
      blockGrid = null;
      blockGrid = new byte[cellCount];

      // Tiles take two bytes per cell and only the first byte is tested. A tile for which
      // isBlocking returns true is marked -2.
      for (int i = 0; i < map.tiles.length / 2; i++) {
         if (map.isBlocking(map.tiles[i * 2])) {
            blockGrid[i] = -2;
         }
      }

      // Each object takes four bytes: its id first and its row and column at offsets 2 and 3. The
      // id is looked up in tileEntries, six bytes per entry, whose offsets 2 and 3 give the height
      // and width of the footprint.
      for (int i = 0; i < map.objects.length / 4; i++) {
         int objectId = map.objects[i * 4] & 255;
         int entryIdx = -1;

         for (int j = 0; j < GameMap.tileEntries.length / 6; j++) {
            if (objectId == (GameMap.tileEntries[j * 6] & 255)) {
               entryIdx = j;
               break;
            }
         }

         // mapTileKind is given the entry's index and returns -1 for the listed indices, so
         // objects whose entry is one of these, or whose id matched no entry, leave the grid
         // unchanged.
         int blockingEntry = mapTileKind(entryIdx);
         if (blockingEntry >= 0) {
            byte row = map.objects[i * 4 + 2];
            byte col = map.objects[i * 4 + 3];
            byte rowSpan = GameMap.tileEntries[blockingEntry * 6 + 2];
            byte colSpan = GameMap.tileEntries[blockingEntry * 6 + 3];
            // The footprint ends at the object's row. For example, row 10 with a height of 3
            // covers rows 8 to 10, and columns col to col+colSpan-1.
            byte topRow = (byte)(row - (rowSpan - 1));

            for (int j = 0; j < rowSpan; j++) {
               for (int kx = 0; kx < colSpan; kx++) {
                  int cell;
                  if ((cell = (topRow + j) * map.width + (col + kx)) >= 0 && cell < map.width * map.height) {
                     blockGrid[cell] = -2;
                  }
               }
            }
         }
      }

   }

   private static int mapTileKind(int kind) {
      return kind >= 0 && kind <= 4 ||
              kind == 7 ||
              kind == 63 ||
              kind == 72 ||
              kind == 73 ||
              kind == 88 ||
              kind == 89 ||
              kind == 105 ||
              kind == 110 ||
              kind == 111 ||
              kind == 134 ||
              kind == 135 ||
              kind == 137 ||
              kind >= 140 && kind <= 142 ||
              kind == 147 ||
              kind == 148 ||
              kind == 150 ||
              kind == 151 ||
              kind == 157 ||
              kind == 158 ? -1 : kind;
   }

   /**
    * Resets every cell except blocked ones to -1, discarding the costs of the previous search.
    */
   private static void clearVisited() {
      for (int i = 0; i < cellCount; i++) {
         if (blockGrid[i] != -2) {
            blockGrid[i] = -1;
         }
      }

   }

   /**
    * The first coordinate of each pair is the row, so for a width of 20, (3, 5) becomes cell 65. A
    * search only runs when both ends are walkable and differ; otherwise outPath is left untouched.
    */
   public static synchronized void findPath(int sx, int sy, int tx, int ty, Vector outPath) {
      if (isWalkable(tx, ty) && isWalkable(sx, sy)) {
         int origin = sx * mapWidth + sy;
         int target = tx * mapWidth + ty;
         if (target != origin) {
            computePath(origin, target, outPath);
         }
      }
   }

   public static synchronized void findPathToCell(int origin, int target, Vector outPath) {
      if (target != origin) {
         if (!isWalkableIndex(target) || !isWalkableIndex(origin)) {
            return;
         }

         computePath(origin, target, outPath);
      }
   }

   public static synchronized void computePath(int origin, int target, Vector outPath) {
      outPath.removeAllElements();
      int start = origin;
      Vector frontier = new Vector();
      Vector costs = new Vector();
      clearVisited();
      nearestGoal = -1;
      if (origin != target) {
         // A blocked origin is replaced by its first walkable neighbour from nextStepFrom, and
         // buildPath later treats that cell as the start.
         if (blockGrid[origin] == -2) {
            start = nextStepFrom(origin);
         }

         frontier.addElement(new Integer(start));
         costs.addElement(new Integer(0));
         blockGrid[start] = 0;

         int iterations = 0;

         // breadth-first flood, capped at 6400 expansions
         while(!frontier.isEmpty() && ++iterations < 6400) {
            // frontier and costs act as one first-in, first-out queue, so cells leave in the order
            // they were reached and each cell keeps its fewest-steps cost.
            int expandFrom = (Integer)frontier.elementAt(0);
            int expandFromCost = (Integer)costs.elementAt(0);
            frontier.removeElementAt(0);
            costs.removeElementAt(0);
            expandFrontier(expandFrom, expandFromCost, frontier, costs);
            // Costs of 128 or more are stored as negative bytes, so a target reached at such a
            // cost reads below -2 rather than above -1.
            if (blockGrid[target] > -1 || blockGrid[target] < -2) {
               break;
            }
         }
      }

      costs.removeAllElements();
      frontier.removeAllElements();
      // When the search hit the cost cap while goalCell was set, the route goes to the cell
      // nearest goalCell instead. If the target was never reached and no such cell exists,
      // buildPath finds no lower-cost neighbour, gives up after 6400 steps and leaves outPath
      // empty.
      if (nearestGoal > -1) {
         buildPath(start, nearestGoal, outPath);
      } else {
         buildPath(start, target, outPath);
      }

   }

   public static boolean isWalkable(int cx, int cy) {
      // Border rows and columns count as blocked, as does anything out of range.
      if (cx > 0 && cx < mapHeight - 1 && cy > 0 && cy < mapWidth - 1) {
         return blockGrid[cx * mapWidth + cy] != -2;
      } else {
         return false;
      }
   }

   public static boolean isWalkableIndex(int cellIndex) {
      if (cellIndex > 0 && cellIndex <= mapHeight * mapWidth - 1) {
         int cx = cellIndex / mapWidth;
         int cy = cellIndex % mapWidth;
         if (cx > 0 && cx < mapHeight - 1 && cy > 0 && cy < mapWidth - 1) {
            return blockGrid[cx * mapWidth + cy] != -2;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   private static void buildPath(int origin, int target, Vector outPath) {
      int current = target;
      int currentCost = blockGrid[target];
      // The mask recovers costs stored as negative bytes: cost 200 is stored as -56, and 255 & -56
      // gives back 200.
      if (blockGrid[target] > -1 || blockGrid[target] < -2) {
         currentCost = 255 & blockGrid[target];
      }

      outPath.addElement(new Integer(target));

      // walk back from the target along decreasing costs
      int stepCount = 0;
      // Each step takes the first neighbour whose cost is one lower, so a target at cost 3 yields
      // target, cost 2, cost 1, start. The list is then reversed to run from start to target, with
      // both ends included.
      while (current != origin) {
         if (++stepCount >= 6400) {
            outPath.removeAllElements();
            break;
         }

         for(int i = 0; i < directions.length; ++i) {
            int px = current / mapWidth;
            int py = current % mapWidth;
            int neighbor;
            if ((neighbor = (px + directions[i][0]) * mapWidth + (py + directions[i][1])) >= 0 && neighbor < cellCount) {
               int neighborCost = blockGrid[neighbor];
               if (blockGrid[neighbor] > -1 || blockGrid[neighbor] < -2) {
                  neighborCost = 255 & blockGrid[neighbor];
               }

               if (neighborCost >= 0 && neighborCost == currentCost - 1) {
                  outPath.addElement(new Integer(neighbor));
                  current = neighbor;
                  currentCost = neighborCost;
                  break;
               }
            }
         }
      }

      int size;
      int[] reversed = new int[size = outPath.size()];

      for(int i = 0; i < size; ++i) {
         reversed[i] = (Integer)outPath.elementAt(size - 1 - i);
      }

      outPath.removeAllElements();

      for(int i = 0; i < size; ++i) {
         outPath.addElement(new Integer(reversed[i]));
      }

   }

   /**
    * Neighbours are tried in the order column -1, column +1, row -1, row +1. The cell itself comes
    * back when none is walkable.
    */
   public static int nextStepFrom(int cellIndex) {
      int cx = cellIndex / mapWidth;
      int cy = cellIndex % mapWidth;

      for(int i = 0; i < directions.length; ++i) {
         int nx = cx + directions[i][0];
         int ny = cy + directions[i][1];
         int idx = nx * mapWidth + ny;
         if (isWalkable(cx + directions[i][0], cy + directions[i][1])) {
            return idx;
         }
      }

      return cellIndex;
   }

   /**
    * Returns -1 for a direction index outside directions or for a neighbour that is not walkable.
    */
   public static int neighborCell(int cellIndex, int directionIndex) {
      if (directionIndex >= 0 && directionIndex < directions.length) {
         int cx = cellIndex / mapWidth;
         int cy = cellIndex % mapWidth;
         int nx = cx + directions[directionIndex][0];
         int ny = cy + directions[directionIndex][1];
         int idx = nx * mapWidth + ny;
         if (isWalkable(cx + directions[directionIndex][0], cy + directions[directionIndex][1])) {
            return idx;
         }
      }

      return -1;
   }

   private static void expandFrontier(int cellIndex, int costSoFar, Vector frontier, Vector costs) {
      // Expansion stops at cost 253 because 254 and 255 cast to a byte give -2 and -1, which
      // already mean blocked and unvisited.
      if (costSoFar >= 253) {
         return;
      } else {
         int cx = cellIndex / mapWidth;
         int cy = cellIndex % mapWidth;
         ++costSoFar;

         for(int i = 0; i < directions.length; ++i) {
            if (cx + directions[i][0] >= 0 && cx + directions[i][0] < mapHeight && cy + directions[i][1] >= 0 && cy + directions[i][1] < mapWidth) {
               int neighbor;
               if (isWalkableIndex(neighbor = (cx + directions[i][0]) * mapWidth + (cy + directions[i][1]))) {
                  if (blockGrid[neighbor] == -1) {
                     frontier.addElement(new Integer(neighbor));
                     costs.addElement(new Integer(costSoFar));
                     blockGrid[neighbor] = (byte)costSoFar;
                     // Among cells reached at the cap, nearestGoal keeps the one whose index is
                     // closest to goalCell by absolute difference.
                     if (costSoFar == 253 && goalCell > -1 && (nearestGoal < 0 || GameDraw.absolute(goalCell - neighbor) < GameDraw.absolute(goalCell - nearestGoal))) {
                        nearestGoal = (short)neighbor;
                     }
                  }
               }
            }
         }

      }
   }
}
