import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J34: the guild. Created at the guild NPC (the creator leads it), a second player recruited and
 * appointed from the guild screen's member menu, the guild info and the leader's announcement,
 * the dialog-33 actions, the guild shop with its details, donated goods, alliance and war from
 * the guild search. Then the rank rules: the stand-in's per post, the client's menus per post.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GuildTest {

    private static StandInServer.RoleRec role;
    private static StandInGuild guilds;
    private static SecondClient zed;

    /** The guild NPC's entries (menu 16), in the order its kind builds them. */
    private static final int CREATE = 0, DISBAND = 1, CANCEL_DISBAND = 2, QUESTS = 4, UPGRADE = 5, SHOP = 8,
            DONATE_MONEY = 9, DONATE_GOODS = 10;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.register("gina", "secret", "13912345678");
        Emulator.chooseServer();
        Emulator.createRole("Gina");
        role = Emulator.server.roles.values().iterator().next();
        for (StandInServer.Part part : Emulator.server.parts) {
            if (part instanceof StandInGuild) {
                guilds = (StandInGuild) part;
            }
        }
    }

    /** At the guild NPC: runs entry i of its menu. */
    private static void npcEntry(int i) throws InterruptedException {
        PetCard npc = Emulator.talkTo("盟主");
        for (int k = 0; GameState.current.selectedIndex != i; k++) {
            if (k > npc.menuItems.size()) {
                throw new AssertionError("entry " + i + " not reached: " + GameState.current.selectedIndex + " of " + npc.menuItems.size() + ", dialogs " + (GameState2.dialogs.isEmpty() ? "" : dialog()));
            }
            Emulator.press(-2);
        }
        Emulator.press(-5);
    }

    /** Main menu, 3.Social, 3.Guild: the member list (55). */
    private static void guildScreen() throws InterruptedException {
        Emulator.press(-6, '3');
        Emulator.waitForScreen(19);
        Emulator.press('3');
        Emulator.waitForScreen(55);
    }

    private static String dialog() {
        return (String) ((Object[]) GameState2.dialogs.elementAt(0))[2];
    }

    private static String message() {
        return (String) ((Object[]) GameState2.messageBar.lines.lastElement())[0];
    }

    /** Whether the second player got a reply with that id. */
    private static boolean zedGot(int id) {
        for (Object[] block : zed.received) {
            if ((Integer) block[0] == id) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a_createRecruitAppointAndAnnounce() throws Exception {
        npcEntry(CREATE);
        Emulator.waitForScreen(184);
        Emulator.selectLink(0);
        Emulator.press(-5);
        Emulator.type("龙门");
        Emulator.press(-6);
        Emulator.waitFor("the guild", () -> Role.guildPost == 1 && Role.guildHonourRank > 0);
        assertEquals("龙门", GameState2.localRole.guildName);
        StandInGuild.Guild guild = guilds.guildOf(role);
        assertEquals(1, guild.members.get(role)[0]);
        Emulator.backToMap();

        // A second player nearby is recruited from the nearby list's menu (105, 6.Recruit).
        zed = new SecondClient("zed1", "Zed");
        zed.moveTo(Role.localPlayerState.tileRow + 1, Role.localPlayerState.tileCol);
        Emulator.nearbyMenu(zed.roleId);
        Emulator.press('6');
        Emulator.waitFor("the notice", () -> !GameState2.dialogs.isEmpty());
        assertEquals("已向Zed发出邀请。", dialog());
        Emulator.press(-6);
        Emulator.waitFor("the invitation", () -> {
            try {
                zed.moveTo(5, 5);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return zedGot(40);
        });
        DataInputStream question = SecondClient.body(zed.received, 40);
        int guildId = question.readInt();
        StandInServer.str(question);
        zed.send(40, "ibb", guildId, (int) question.readByte(), 1);
        StandInServer.RoleRec zedRole = Emulator.server.roles.get(zed.roleId);
        assertTrue(guild.members.containsKey(zedRole));
        Emulator.backToMap();

        // The member list shows both; Zed's menu, 7.Manage, 2.Appoint elder.
        guildScreen();
        Emulator.waitFor("both members", () -> GameState2.pagedList.size() == 2);
        while (((ListEntry) GameState2.pagedList.elementAt(GameState.current.selectedIndex)).playerId != zed.roleId) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
        Emulator.waitForScreen(132);
        Emulator.press('7');
        Emulator.waitForScreen(133);
        assertEquals(7, ((String[]) ((Object[]) GameState.current.data)[0]).length);
        Emulator.press('2');
        Emulator.waitFor("Zed an elder", () -> guild.members.get(zedRole)[0] == 3);

        // The left key: the guild info (131), then the announcement (130), which the leader publishes.
        Emulator.waitForScreen(132);
        Emulator.press(-7);
        Emulator.waitForScreen(55);
        Emulator.press(-6);
        Emulator.waitForScreen(131);
        Emulator.press(-6);
        Emulator.waitForScreen(130);
        Emulator.press(-6);
        Emulator.type("今晚八点集合");
        Emulator.waitFor("the announcement", () -> "今晚八点集合".equals(guild.notice));
        assertEquals("今晚八点集合", GameState.infoText);
        zed.moveTo(5, 5);
        assertTrue("Zed gets the announcement", zedGot(184));
        Emulator.backToMap();
    }

    @Test
    public void b_dialogActionsSendTheirCommandOnYes() throws Exception {
        StandInGuild.Guild guild = guilds.guildOf(role);
        int before = Emulator.server.received[33];
        npcEntry(UPGRADE);
        Emulator.waitFor("the question", () -> !GameState2.dialogs.isEmpty());
        assertEquals("您要升级公会吗？", dialog());
        Emulator.press(-6);
        Emulator.waitFor("level 2", () -> guild.level == 2 && Role.guildLevel == 2);
        Emulator.backToMap();

        npcEntry(DISBAND);
        Emulator.waitFor("the question", () -> !GameState2.dialogs.isEmpty());
        Emulator.press(-7);
        Thread.sleep(500);
        assertEquals("no sends nothing", before + 1, Emulator.server.received[33]);
        Emulator.press(-5);
        Emulator.waitFor("the question", () -> !GameState2.dialogs.isEmpty());
        Emulator.press(-6);
        Emulator.waitFor("disbanding", () -> guild.disbanding);
        Emulator.backToMap();
        npcEntry(CANCEL_DISBAND);
        Emulator.waitFor("the question", () -> !GameState2.dialogs.isEmpty());
        Emulator.press(-6);
        Emulator.waitFor("disband cancelled", () -> !guild.disbanding);
        Emulator.backToMap();

        int money = Emulator.server.items.of(role).money;
        npcEntry(DONATE_MONEY);
        Emulator.waitFor("the question", () -> !GameState2.dialogs.isEmpty());
        Emulator.press(-6);
        Emulator.waitFor("the money donated", () -> Role.money == money - 100);
        Emulator.backToMap();
    }

    @Test
    public void c_shopDetailsBuyAndDonateGoods() throws Exception {
        StandInItems.Holdings held = Emulator.server.items.of(role);
        npcEntry(SHOP);
        Emulator.waitForScreen(232);
        Emulator.waitFor("the goods", () -> ((java.util.Vector) GameState.lockObject).size() == 2);
        // The goods are the upper grid.
        while (GameState.current.activeList != 1) {
            Emulator.press(-1);
        }
        Emulator.press(-5);
        Emulator.waitForScreen(280);
        Emulator.press('3');
        Emulator.waitForScreen(279);
        Item goods = (Item) GameState.current.data;
        assertEquals(1, goods.grade);
        assertEquals(1, goods.rank);
        Emulator.press(-7);
        Emulator.waitForScreen(280);
        Emulator.press('1');
        Emulator.waitForScreen(198);
        Emulator.press(-6);
        Emulator.waitFor("the guild potion", () -> held.bag.stream().anyMatch(i -> i.name.equals("公会药水")));
        Emulator.waitFor("the money paid", () -> Role.money == held.money);
        Emulator.backToMap();

        // Donate goods (233): the bag's first item, 1.Donate, a quantity of one.
        int potions = held.bag.get(0).count;
        npcEntry(DONATE_GOODS);
        Emulator.waitForScreen(233);
        Emulator.press(-5);
        Emulator.waitForScreen(250);
        Emulator.press('1');
        Emulator.waitForScreen(251);
        Emulator.press('1', -6);
        Emulator.waitFor("one potion donated", () -> held.bag.get(0).count == potions - 1);
        Emulator.waitFor("the bag's count", () -> ((Envelope) Item.inventory.elementAt(0)).count == potions - 1);
        Emulator.backToMap();

        // The guild quests (none on the stand-in) after the shop in the same opening: not its goods.
        npcEntry(SHOP);
        Emulator.waitForScreen(232);
        Emulator.waitFor("the goods", () -> ((java.util.Vector) GameState.lockObject).size() == 2);
        Emulator.press(-7);
        Emulator.waitForScreen(16);
        while (GameState.current.selectedIndex != QUESTS) {
            Emulator.press(-1);
        }
        Emulator.press(-5);
        Emulator.waitForScreen(185);
        assertEquals(0, ((java.util.Vector) GameState.current.data).size());
        Emulator.backToMap();
    }

    @Test
    public void d_guildSearchAllianceAndWar() throws Exception {
        StandInGuild.Guild mine = guilds.guildOf(role);
        SecondClient ann = new SecondClient("ann1", "Ann");
        ann.send(29, "S", "凤凰");
        Emulator.talkTo("战场使者");
        while (((Byte) ((Object[]) ((PetCard) GameState.current.data).menuItems.elementAt(GameState.current.selectedIndex))[0] & 0xff) != 118) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
        Emulator.waitForScreen(204);
        Emulator.selectLink(0);
        Emulator.press(-5);
        Emulator.type("凤");
        Emulator.press(-6);
        Emulator.waitForScreen(206);
        Emulator.waitFor("the guild found", () -> GameState2.pagedList.size() == 1);
        Emulator.press(-5);
        Emulator.waitForScreen(205);
        Emulator.press('1');
        Emulator.waitFor("the alliance", () -> mine.ally != null && mine.ally.name.equals("凤凰"));
        Emulator.waitFor("the ally in the guild values", () -> "凤凰".equals(Role.allyGuildName));
        // Declaring war asks a deposit the role can't pay.
        Emulator.press('2');
        Emulator.waitForScreen(208);
        Emulator.press('1');
        Emulator.waitFor("the refusal", () -> !GameState2.dialogs.isEmpty());
        assertEquals("金钱不够！", dialog());
        Emulator.press(-6);
        Emulator.backToMap();
    }

    @Test
    public void e_rankRules() throws Exception {
        StandInGuild.Guild guild = guilds.guildOf(role);
        StandInServer.RoleRec zedRole = Emulator.server.roles.get(zed.roleId);
        // The stand-in: an elder may not appoint a vice-leader, nor expel a member of a higher post.
        zed.send(36, "ib", role.id, 2);
        zed.send(36, "ib", role.id, 7);
        assertEquals(1, guild.members.get(role)[0]);
        // The leader abdicates to Zed (7.Abdicate), and has no post left.
        guildScreen();
        Emulator.waitFor("both members", () -> GameState2.pagedList.size() == 2);
        while (((ListEntry) GameState2.pagedList.elementAt(GameState.current.selectedIndex)).playerId != zed.roleId) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
        Emulator.waitForScreen(132);
        Emulator.press('7');
        Emulator.waitForScreen(133);
        Emulator.press('7');
        Emulator.waitFor("Zed leads", () -> guild.members.get(zedRole)[0] == 1 && Role.guildPost == 0);
        // With no post, Manage refuses with the code's message and opens nothing.
        Emulator.waitForScreen(132);
        Emulator.press('7');
        Emulator.waitForScreen(132);
        Emulator.press(-7);
        Emulator.waitForScreen(55);
        assertEquals("您无足够权力管理该成员！", message());
        // The announcement is the leader's alone: no Publish.
        Emulator.press(-6);
        Emulator.waitForScreen(131);
        Emulator.press(-6);
        Emulator.waitForScreen(130);
        Emulator.press(-6);
        Thread.sleep(500);
        assertFalse(GameState2.display.getCurrent() instanceof InputForm);
        Emulator.backToMap();
        // Nor may a member without a post recruit: the nearby player's 6.Recruit refuses.
        int recruits = Emulator.server.received[30];
        Emulator.nearbyMenu(zed.roleId);
        Emulator.press('6');
        Emulator.waitFor("the refusal", () -> !GameState2.dialogs.isEmpty());
        assertEquals("您无权进行此操作", dialog());
        Emulator.press(-6);
        assertEquals(recruits, Emulator.server.received[30]);
        Emulator.backToMap();
        // Leaving the guild (dialog 33, 1): the guild entry of Social is disabled again.
        npcEntry(3);
        Emulator.waitFor("the question", () -> !GameState2.dialogs.isEmpty());
        Emulator.press(-6);
        Emulator.waitFor("out of the guild", () -> Role.guildHonourRank == 0);
        assertNull(guilds.guildOf(role));
        Emulator.backToMap();
    }
}
