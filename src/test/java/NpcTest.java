/*
 * Runs as the role Nina and has NPCs on the map open their menus, then checks other players
 * through SecondClient logins that move on the map. Map state is read from Role.localPlayerState,
 * and the other players are found among Actors.actors by entity id through actor(). Most tests end
 * with backToMap, or by walking back to the capital, so the next test starts on the map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** J11: NPCs on the map open their menus (ask, help, boarding list); other players show and move. */
public class NpcTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.register("nina", "secret", "13912345678");
        Emulator.chooseServer();
        Emulator.createRole("Nina");
    }

    @Test
    public void askShowsTheNpcsWordsWithAWalkableLink() throws Exception {
        Emulator.talkTo("村长");
        // Ask (28) is the last entry the NPC's kind builds.
        Emulator.press(-5);
        // Screen 126 lists the NPC's topics. Fire waits until they have arrived, so it does not
        // act on an empty list.
        Emulator.waitForScreen(126);
        Emulator.waitFor("the topic", () -> !((PetCard) GameState.current.data).trainerItems.isEmpty());
        Emulator.press(-5);
        Emulator.waitForScreen(94);
        Emulator.waitFor("the text", () -> !PetCard.questions.isEmpty());
        Emulator.press(-5);
        Emulator.waitForScreen(127);
        // Following the link to the merchant walks there.
        Emulator.selectLink(0);
        Emulator.press(-5);
        Emulator.waitForScreen(14);
        PlayerState self = Role.localPlayerState;
        // The walk counts as finished only when the role stands at column 17, row 21 and its path
        // is empty.
        Emulator.waitFor("the walk below the merchant", () -> self.tileCol == 17 && self.tileRow == 21 && self.path.isEmpty());
        // Arriving by a link selects the NPC: fire opens its menu.
        Emulator.press(-5);
        Emulator.waitForScreen(16);
        assertEquals("钱多多", ((PetCard) GameState.current.data).displayName);
        Emulator.backToMap();
    }

    @Test
    public void helpListsItsTopicsAndTheBoardingListTravels() throws Exception {
        Emulator.talkTo("向导");
        Emulator.press(-5);
        Emulator.waitForScreen(29);
        // On this screen, data holds the help topics; three are expected.
        Emulator.waitFor("the help topics", () -> ((java.util.Vector) GameState.current.data).size() == 3);
        // One press of -2 moves to the second topic. Its first entry is titled 对话.
        Emulator.press(-2, -5);
        Emulator.waitForScreen(94);
        Emulator.waitFor("the text", () -> !PetCard.questions.isEmpty());
        assertEquals("对话", ((Gift) PetCard.questions.elementAt(0)).title);
        Emulator.backToMap();
        // The PetCard that talkTo returns is kept so that its boarding list can be watched.
        PetCard card = Emulator.talkTo("飞鸟");
        Emulator.press(-5);
        Emulator.waitForScreen(125);
        Emulator.waitFor("the boarding list", () -> card.listItems.size() == 2);
        Emulator.press(-2, -5);
        Emulator.waitFor("the academy", () -> GameMap.loading && GameState2.mapView.name.equals("魔法学院"));
        Emulator.waitForScreen(14);
        // Arrival is checked at row 4, column 3 of the academy map.
        Emulator.waitFor("the boarding cell", () -> Role.localPlayerState.tileRow == 4 && Role.localPlayerState.tileCol == 3);
        // Back home for the other tests.
        Emulator.walkTo("帝都");
        Emulator.waitFor("the capital", () -> GameMap.loading && GameState2.mapView.name.equals("帝都"));
    }

    @Test
    public void anNpcListIsAskedForOncePerOpening() throws Exception {
        Emulator.walkTo("掌柜");
        Emulator.press(-5);
        // The pauses let any requests settle before and after the count. After the menu has
        // opened, exactly one more request 50 is expected; a repeated request would have two
        // seconds to arrive.
        Thread.sleep(1000);
        int before = Emulator.server.received[50];
        Emulator.press(-5);
        Emulator.waitForScreen(16);
        Thread.sleep(2000);
        assertEquals(before + 1, Emulator.server.received[50]);
        Emulator.backToMap();
    }

    @Test
    public void anotherPlayerOnTheMapShowsAndMoves() throws Exception {
        SecondClient zoe = new SecondClient("zoe1", "Zoe");
        zoe.moveTo(5, 6);
        // moveTo takes the row first and then the column, so Zoe goes to column 6.
        Emulator.waitFor("Zoe on the map", () -> actor(zoe.roleId) != null && actor(zoe.roleId).tileCol == 6);
        zoe.moveTo(5, 8);
        // Either the step has finished at column 8 or a path is queued; both show that the move
        // reached this client.
        Emulator.waitFor("Zoe's step", () -> actor(zoe.roleId).tileCol == 8 || !actor(zoe.roleId).path.isEmpty());
        assertTrue(Role.resolveOrCreate(zoe.roleId).displayName.equals("Zoe"));
    }

    @Test
    public void fireSelectsTheNearestActorOnTheSideLastWalkedTo() throws Exception {
        // Below the village head, with Ann three cells to the right: a step right faces her.
        Emulator.walkTo("村长");
        PlayerState self = Role.localPlayerState;
        SecondClient ann = new SecondClient("ann1", "Ann");
        // Ann stands on the same row, three columns to the right of Nina.
        ann.moveTo(self.tileRow, self.tileCol + 3);
        Emulator.waitFor("Ann on the map", () -> actor(ann.roleId) != null && actor(ann.roleId).tileCol == self.tileCol + 3);
        // An earlier target is cleared, flag included, so the selection that follows comes only
        // from this fire press.
        if (self.target != null) {
            self.target.targeted = false;
            self.target = null;
        }
        Emulator.press(-4);
        Emulator.waitFor("the turn", () -> self.facing == 4);
        Emulator.press(-5);
        Emulator.waitFor("Ann selected", () -> self.target == actor(ann.roleId));
    }

    /**
     * A linear search by entityId that returns null when the actor has not appeared yet. That is
     * why the waits test for null before reading fields.
     */
    private static PlayerState actor(int id) {
        for (int i = 0; i < Actors.actors.size(); i++) {
            PlayerState actor = (PlayerState) Actors.actors.elementAt(i);
            if (actor.entityId == id) {
                return actor;
            }
        }
        return null;
    }
}
