/*
 * Checks movement of the one role made in start. Held keys walk tile by tile, and the world poll
 * stores the cell on the server so the next login restores it. Exits and the world map load named
 * maps, and a pathfinding link to a far map shows a message instead of walking. worldMapTo moves
 * the world-map cursor by row and column to a region name; waitForMap waits until GameMap reports
 * that map and the map screen is shown.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** J10: walking, exits, the world map and pathfinding, against the stand-in's maps. */
public class WalkTest {

    static StandInServer.RoleRec role;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.register("walt", "secret", "13912345678");
        Emulator.chooseServer();
        Emulator.createRole("Walt");
        role = Emulator.server.roles.values().iterator().next();
    }

    /** Opens the world map and moves its cursor to the region of that name. */
    private static void worldMapTo(String region) throws InterruptedException {
        Emulator.press(-6, '8');
        Emulator.waitForScreen(24);
        // Scans the whole region-name grid; on a match the cursor steps one key press at a time,
        // rows by listIndex and columns by menuIndex. If no name matches, fire is pressed wherever
        // the cursor stands.
        for (int r = 0; r < GameMap.regionNames.length; r++) {
            for (int c = 0; c < GameMap.regionNames[r].length; c++) {
                if (GameMap.regionNames[r][c].equals(region)) {
                    while (GameState.current.listIndex != r) {
                        Emulator.press(GameState.current.listIndex < r ? -2 : -1);
                    }
                    while (GameState.current.menuIndex != c) {
                        Emulator.press(GameState.current.menuIndex < c ? -4 : -3);
                    }
                }
            }
        }
        Emulator.press(-5);
    }

    private static void waitForMap(String name) throws InterruptedException {
        // Needs GameMap.loading set and the named map view before the map screen, 14, is awaited.
        Emulator.waitFor("the map " + name, () -> GameMap.loading && GameState2.mapView.name.equals(name));
        Emulator.waitForScreen(14);
    }

    @Test
    public void arrowsWalkAndTheStandInKeepsThePositionForTheNextLogin() throws Exception {
        PlayerState self = Role.localPlayerState;
        int col = self.tileCol;
        // Holds -4 until the column has grown by at least two, then waits for the step in progress
        // to settle with pixelX on the tile edge: with tile size 16 and column 7, pixelX must be
        // 112.
        Emulator.hold(-4, "two steps right", () -> self.tileCol >= col + 2);
        Emulator.waitFor("the player to stop", () -> self.tileCol == col + 2 && self.pixelX == self.tileCol * GameMap.tileSize);
        // The world poll reports the cell (row, col) to the stand-in.
        Emulator.waitFor("the poll", () -> role.y == col + 2 && role.x == self.tileRow);
        int row = self.tileRow;
        // Leaves to the title and logs back in with two -5 presses through screen 8; the cell must
        // be the one reached before.
        Emulator.exitToTitle();
        Emulator.press(-5);
        Emulator.waitForScreen(8);
        Emulator.press(-5);
        Emulator.waitForScreen(14);
        Emulator.waitFor("the same cell", () -> self.tileCol == col + 2 && self.tileRow == row);
    }

    @Test
    public void anExitLoadsTheMapItLeadsTo() throws Exception {
        worldMapTo("帝都");
        waitForMap("帝都");
        Emulator.walkTo("西川平原");
        waitForMap("西川平原");
        assertEquals(2, role.mapId);
    }

    @Test
    public void theWorldMapTravelsAgainAndRefusesARegionWithoutAMap() throws Exception {
        worldMapTo("魔法学院");
        waitForMap("魔法学院");
        worldMapTo("坠星湖");
        // The lake region has no map, so only the message shows and nothing loads.
        assertEquals("该地区暂时无法前往！", Emulator.message());
        worldMapTo("帝都");
        waitForMap("帝都");
        assertEquals(1, role.mapId);
    }

    @Test
    public void pathfindingWalksToAnNpcAndAFarTargetGivesTheCodesMessage() throws Exception {
        worldMapTo("帝都");
        waitForMap("帝都");
        // walkTo waits until the player stands below the NPC.
        Emulator.walkTo("莫里");
        // The NPC's words link to the academy's head, on a map no exit of this one leads to.
        Emulator.press(-5, -5);
        Emulator.waitForScreen(16);
        // Ask is the last entry.
        Emulator.press(-1, -5);
        Emulator.waitForScreen(126);
        Emulator.waitFor("the topic", () -> !((PetCard) GameState.current.data).trainerItems.isEmpty());
        Emulator.press(-5);
        Emulator.waitForScreen(94);
        Emulator.waitFor("the text", () -> !PetCard.questions.isEmpty());
        Emulator.press(-5);
        Emulator.waitForScreen(127);
        Emulator.selectLink(1);
        Emulator.press(-5);
        // The link's target lies on a map no exit of this one reaches, so pathfinding gives up
        // with this message and the map screen returns.
        assertEquals("目标太远，请自己行走！", Emulator.message());
        Emulator.waitForScreen(14);
    }
}
