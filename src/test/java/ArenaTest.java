import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J39: the arena, the wanted list, the battlefield and a duel with a second player (Sneak attack,
 * Spar), against the stand-in; the fights (J42) are left by the second player's flight.
 */
public class ArenaTest {

    private static StandInServer.RoleRec me;
    private static SecondClient bob;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.register("gusto", "secret", "13912345678");
        Emulator.chooseServer();
        Emulator.createRole("Gus");
        me = Emulator.server.roles.values().iterator().next();
        bob = new SecondClient("bob2", "Bob");
    }

    private static void notice(String text) throws InterruptedException {
        PriestTest.answer(text, true);
    }

    /** The list of reply 99 on its screen. */
    private static void ranking(String npc, int entry, int screen, String... rows) throws InterruptedException {
        PriestTest.choose(npc, entry);
        Emulator.waitForScreen(screen);
        Emulator.waitFor(Arrays.toString(rows), () -> Arrays.asList(rows).equals(GameState2.nameList));
        Emulator.backToMap();
    }

    /** Social, 1.Nearby, Bob's row, 4.Duel (menu 260). */
    private static void duel() throws Exception {
        bob.moveTo(Role.localPlayerState.tileRow, Role.localPlayerState.tileCol + 1);
        Emulator.nearbyMenu(bob.roleId);
        Emulator.press('4');
        Emulator.waitForScreen(260);
    }

    /** The fight with Bob (J42) shows; Bob flees, which ends it for both. */
    private static void fight() throws Exception {
        Emulator.waitFor("the fight", () -> GameState2.screenId == 5);
        bob.send(72, "");
        Emulator.waitFor("the map again", () -> GameState2.screenId == 0);
    }

    @Test
    public void arenaSignUpEntryRewardAndRanking() throws Exception {
        StandInItems.Holdings mine = Emulator.server.items.of(me);
        PriestTest.choose("斗士", 1);
        notice("你还没有报名1v1竞技场！");
        PriestTest.select(0);
        notice("报名成功！");
        PriestTest.select(0);
        notice("你已经报名了！");
        PriestTest.select(1);
        notice("进入1v1竞技场。");
        int honour = mine.honour;
        PriestTest.select(4);
        notice("领取了竞技场奖励。");
        assertEquals(honour + 10, mine.honour);
        Emulator.waitFor("the honour", () -> Role.honour == honour + 10);
        PriestTest.select(4);
        notice("你没有可以领取的奖励！");
        Emulator.backToMap();
        ranking("斗士", 5, 139, "1.Gus  1场");
    }

    @Test
    public void sneakAttacksMakeVillainsHeroesAndEnemiesAndANameIsCleared() throws Exception {
        StandInItems.Holdings mine = Emulator.server.items.of(me);
        // Bob sneak-attacks Gus: a villain, and Gus's enemy.
        bob.send(124, "ib", me.id, 0);
        fight();
        ranking("捕头", 1, 141, "1.Bob  善恶值-10");
        PriestTest.choose("捕头", 2);
        Emulator.waitForScreen(59);
        Emulator.waitFor("the enemy", () -> GameState2.enemies.size() == 1
                && ((ListEntry) GameState2.enemies.elementAt(0)).playerId == bob.roleId);
        Emulator.backToMap();

        // Gus sneak-attacks the villain from the duel menu (command 124 {id, 0}): a hero, with a bounty.
        duel();
        Emulator.press('1');
        fight();
        Emulator.waitFor("the good/evil value", () -> Role.morality == 10);
        Emulator.backToMap();
        ranking("捕头", 0, 140, "1.Gus  善恶值10");
        int money = mine.money;
        PriestTest.choose("捕头", 4);
        notice("领取了悬赏奖励。");
        PriestTest.select(4);
        notice("你没有可以领取的奖励！");
        assertEquals(money + 100, mine.money);
        // Clearing the name costs 100.
        PriestTest.select(3);
        notice("洗名成功。");
        Emulator.waitFor("the name cleared", () -> Role.morality == 0 && Role.money == money);
        PriestTest.select(3);
        notice("你的名字不是红名或蓝名！");
        assertEquals(money, mine.money);
        Emulator.backToMap();
    }

    @Test
    public void sparAsksTheOtherPlayerWhoseYesStartsTheFight() throws Exception {
        duel();
        Emulator.press('2');
        Emulator.waitForScreen(14);
        // Bob is asked (reply 25, the battle part's prompt) and says yes.
        DataInputStream asked = PriestTest.gets(bob, 25);
        assertEquals(me.id, asked.readInt());
        assertEquals("Gus邀请你切磋，是否接受？", StandInServer.str(asked));
        bob.send(25, "ib", me.id, 1);
        fight();
    }

    @Test
    public void battlefieldSignUpScoreRewardGuildSearchAndTeleport() throws Exception {
        StandInItems.Holdings mine = Emulator.server.items.of(me);
        PriestTest.choose("守卫", 0);
        notice("你还没有报名战场！");
        Emulator.backToMap();
        // Sign up (255): the first of the three battlefields, command 162.
        PriestTest.choose("战场使者", 0);
        Emulator.waitForScreen(255);
        Emulator.press(-5);
        notice("战场报名成功！");
        assertEquals(1, Emulator.server.services.of(me).field);
        Emulator.backToMap();
        // The guard: attack (126 {npc, 0}) and the score (126 {npc, 3}).
        PriestTest.choose("守卫", 0);
        notice("攻击成功，战场积分：10");
        Emulator.waitForScreen(14);
        PriestTest.choose("守卫", 1);
        notice("战场积分：10");
        int honour = mine.honour;
        PriestTest.choose("战场使者", 2);
        notice("领取了战场奖励。");
        assertEquals(honour + 10, mine.honour);
        // Guild search (204): the typed name goes out with command 38.
        PriestTest.select(1);
        Emulator.waitForScreen(204);
        Emulator.selectLink(0);
        Emulator.press(-5);
        Emulator.type("龙腾");
        Emulator.press(-6);
        Emulator.waitForScreen(206);
        Emulator.waitFor("the search", () -> "龙腾".equals(Emulator.server.services.guildQuery));
        Emulator.backToMap();
        // Teleport (82 {0}) to the battlefield, which loads once the menu is left; then walk home.
        PriestTest.choose("战场使者", 3);
        Emulator.waitFor("the battlefield map", () -> me.mapId == 2);
        Emulator.backToMap();
        Emulator.waitFor("the battlefield", () -> GameMap.loading && GameState2.mapView.name.equals("西川平原"));
        Emulator.walkTo("帝都");
        Emulator.waitFor("the capital", () -> GameMap.loading && GameState2.mapView.name.equals("帝都"));
        assertTrue(me.mapId == 1);
    }
}
