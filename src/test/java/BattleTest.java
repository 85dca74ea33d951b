import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J42: battle. Monsters met on the map are fought with the shortcut keys until they fall or are
 * captured, and the map returns with the exp and HP the role kept; a sneak attack by another player starts a battle
 * in which the second page, the potions, call for help, chat and flight work. Then the rule that
 * a stunned unit takes no command and a fleeing one only Flee.
 */
public class BattleTest {

    static StandInServer.RoleRec role;
    static SecondClient other;
    static BattleView view;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.register("bert", "secret", "13912345678");
        Emulator.chooseServer();
        Emulator.createRole("Bert");
        role = Emulator.server.roles.values().iterator().next();
        other = new SecondClient("olaf", "Olaf");
        view = GameState2.battleView;
    }

    /** Waits for the battle screen and for it to take keys. */
    private static Actor battle() throws InterruptedException {
        Emulator.waitFor("the battle", () -> GameState2.screenId == 5 && GameState2.battleScreen == GameState.current);
        Emulator.waitFor("the battle keys", () -> view.f_inputDelay == 0 && !GameState2.skillTable.isEmpty());
        return view.findUnit(BattleView.f_selfId);
    }

    /** Presses the digit once the command on it has cooled down, and waits for the command sent. */
    private static void run(int digit, int cmd) throws InterruptedException {
        UnitInfo unit = (UnitInfo) GameState2.skillTable.get(digit - '0' + GameState2.pageIndex * 10);
        Emulator.waitFor("the command ready", () -> unit.times[0] == unit.times[1]
                && (BattleView.isCooldownSkill(unit.typeId) || Resources.sharedCooldown[0] == Resources.sharedCooldown[1]));
        int sent = Emulator.server.received[cmd];
        Emulator.press(digit);
        Emulator.waitFor("command " + cmd, () -> Emulator.server.received[cmd] > sent);
    }

    private static void backOnTheMap() throws InterruptedException {
        Emulator.waitFor("the map again", () -> GameState2.screenId == 0);
        Emulator.waitForScreen(14);
    }

    @Test
    public void monstersMetOnTheMapAreFoughtUntilTheyFall() throws Exception {
        Emulator.walkTo("西川平原");
        Emulator.waitFor("the plain", () -> GameMap.loading && GameState2.mapView.name.equals("西川平原"));
        Emulator.waitForScreen(14);
        assertEquals(2, GameState2.mapView.monsters.size());
        // The wolves stand around (col 10, row 12): walk down, then right until next to them.
        PlayerState walker = Role.localPlayerState;
        Emulator.hold(-2, "the wolves' row", () -> walker.tileRow >= 12);
        Emulator.hold(-4, "the wolves", () -> walker.tileCol >= 9);
        Actor self = battle();
        assertEquals(1, view.f_leftFront.size());
        assertEquals(2, view.f_rightFront.size());
        assertEquals("Bert", self.label);
        // 1 attacks the wolf under the cursor until it falls.
        Actor first = (Actor) view.f_rightFront.elementAt(0), second = (Actor) view.f_rightFront.elementAt(1);
        assertEquals("野狼", first.label);
        assertSame(first, view.f_highlightedUnit);
        while (first.hp > 0) {
            int hp = first.hp;
            run('1', 5);
            Emulator.waitFor("the hit", () -> first.hp < hp);
        }
        // Down moves the cursor to the other wolf: one hit takes it to half its HP, and 7
        // captures it, which ends the battle.
        Emulator.press(-2);
        assertSame(second, view.f_highlightedUnit);
        run('1', 5);
        Emulator.waitFor("the hit", () -> second.hp < second.maxHp);
        run('7', 5);
        backOnTheMap();
        StandInItems.Holdings values = Emulator.server.items.of(role);
        assertEquals(30, values.exp);
        assertTrue(values.hp < 100);
        assertEquals("野狼", values.pets.get(0).name);
        Emulator.waitFor("the exp and HP kept", () -> Role.experience == values.exp && GameState2.localRole.currentHp == values.hp);
        // The beaten group has left the map.
        Emulator.waitFor("the wolves gone", () -> GameState2.mapView.monsters.isEmpty());
    }

    @Test
    public void aSneakAttackStartsABattleLeftByFlight() throws Exception {
        other.send(124, "ib", role.id, 0);
        Actor self = battle();
        assertEquals("Olaf", ((Actor) view.f_rightFront.elementAt(0)).label);
        self.hp = 50;
        // 0 turns to the second page: 1 restores HP with the potion in the bag.
        Emulator.press('0');
        Emulator.waitFor("page 2", () -> GameState2.pageIndex == 1);
        run('1', 78);
        Emulator.waitFor("the HP restored", () -> self.hp == 100);
        Emulator.press('0');
        Emulator.waitFor("page 1", () -> GameState2.pageIndex == 0);
        // 7 captures (command 5, skill 111), 8 calls for help.
        run('7', 5);
        run('8', 73);
        Emulator.waitFor("the call for help shown", () -> GameState2.messageBar.lines.stream()
                .anyMatch(line -> ((Object[]) line)[0].equals("求救信息已经发出！")));
        // * opens the chat over the battle; Back returns to it.
        Emulator.press('*');
        Emulator.waitForScreen(27);
        assertEquals(5, GameState2.screenId);
        Emulator.press(-7);
        battle();
        // 9 flees: the battle is over for both.
        run('9', 72);
        backOnTheMap();
        assertFalse(Emulator.server.battle.battles.containsKey(role));
    }

    @Test
    public void aStunnedUnitTakesNoCommandAndAFleeingOneOnlyFlee() throws Exception {
        other.send(124, "ib", role.id, 0);
        Actor self = battle();
        int attacks = Emulator.server.received[5], flights = Emulator.server.received[72];
        self.flags = 0x10;
        Emulator.press('1', '9');
        self.flags = 0;
        // Fleeing (as after an escape reply): the view stays while the unit is still busy, which
        // an unplayed event stands for here.
        self.eventQueue.addElement(new byte[] {0, 0});
        view.f_escaping = true;
        Emulator.press('1');
        run('9', 72);
        self.eventQueue.removeAllElements();
        assertEquals(attacks, Emulator.server.received[5]);
        assertEquals(flights + 1, Emulator.server.received[72]);
        backOnTheMap();
    }
}
