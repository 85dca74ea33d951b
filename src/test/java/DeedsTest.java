import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

/** J32: deeds, deed points, area conquest rewards and titles (main menu, Deeds: menu 166). */
public class DeedsTest {

    private static StandInServer.RoleRec me;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.register("dora", "secret", "13912345678");
        Emulator.chooseServer();
        Emulator.createRole("Dora");
        me = Emulator.server.roles.values().iterator().next();
    }

    private static StandInRecords.Records records() {
        for (StandInServer.Part part : Emulator.server.parts) {
            if (part instanceof StandInRecords) {
                return ((StandInRecords) part).of(me);
            }
        }
        throw new AssertionError("no records part");
    }

    /** From the map screen: main menu, Deeds (the last entry: row 4, column 2), then a menu entry. */
    private static void deeds(char entry, int screen) throws InterruptedException {
        Emulator.press(-6);
        Emulator.waitForScreen(9);
        Emulator.press(-2, -2, -2, -2, -4, -4, -5);
        Emulator.waitForScreen(166);
        Emulator.press(entry);
        Emulator.waitForScreen(screen);
    }

    private static void backToMap() throws InterruptedException {
        while (Emulator.screen() != 14) {
            Emulator.press(-7);
        }
    }

    private static UnitRecord deed(int id) {
        for (Object o : GameState2.rankEntries) {
            if (((UnitRecord) o).unitId == id) {
                return (UnitRecord) o;
            }
        }
        return null;
    }

    /** The row of a title in the list of reply 158 ({id, name}), or -1. */
    private static int title(String name) {
        for (int i = 0; i < GameState2.rankList.size(); i++) {
            if (name.equals(((Object[]) GameState2.rankList.elementAt(i))[1])) {
                return i;
            }
        }
        return -1;
    }

    private static void waitForDialog(String text) throws InterruptedException {
        Emulator.waitFor(text, () -> !GameState2.dialogs.isEmpty());
        assertEquals(text, ((Object[]) GameState2.dialogs.elementAt(0))[2]);
        Emulator.press(-6);
        Emulator.waitFor("the dialog to close", () -> GameState2.dialogs.isEmpty());
    }

    private static String text(RichTextView view) {
        StringBuilder text = new StringBuilder();
        for (Object line : view.lines) {
            text.append(line);
        }
        return text.toString();
    }

    @Test
    public void claimDeedPointsTakeARegionRewardAndSetATitle() throws Exception {
        int points = me.deeds;
        // Personal, the first list (level): deed 10 asks level 1, deed 11 level 10.
        deeds('1', 167);
        Emulator.press(-5);
        Emulator.waitForScreen(173);
        Emulator.waitFor("the deeds", () -> deed(10) != null && deed(11) != null);
        assertEquals(100, deed(10).tier);
        assertEquals(10, deed(11).tier);
        // The button column of the first deed: Claim points.
        Emulator.press(-4, -5);
        Emulator.waitFor("the claim", () -> deed(10).level == 2);
        assertEquals(points + 10, me.deeds);
        Emulator.waitFor("the deed points", () -> GameState2.localRole.deedPoints == points + 10);
        Emulator.press(-7, -7);
        Emulator.waitForScreen(166);

        // Lifetime asks its own list.
        Emulator.press('4');
        Emulator.waitForScreen(170);
        Emulator.waitFor("the lifetime deeds", () -> deed(3000) != null);
        assertEquals("事迹3000", deed(3000).title);
        Emulator.press(-7);
        Emulator.waitForScreen(166);

        // Area conquest: the first region asks 10 deed points; its reward is claimed once.
        Emulator.press('5');
        Emulator.waitForScreen(171);
        Emulator.waitFor("the regions", () -> GameState2.regionList.size() == 4);
        Emulator.press(-5);
        Emulator.waitForScreen(178);
        Emulator.waitFor("the reward", () -> text(GameState.current.widget).contains("金钱：100"));
        int money = Role.money, exp = Role.experience;
        Emulator.press(-6);
        Emulator.waitForScreen(171);
        Emulator.waitFor("the region claimed", () -> records().claimedRegions.contains(2));
        // the reward given: the character screen's money and experience
        Emulator.waitFor("the reward given", () -> Role.money == money + 100 && Role.experience == exp + 50);
        Emulator.press(-5);
        waitForDialog("你还没有达到领取条件！");
        assertEquals(171, Emulator.screen());
        Emulator.press(-7);
        Emulator.waitForScreen(166);

        // Titles: each claimed deed gives one; Set makes it the role's title.
        Emulator.press('6');
        Emulator.waitForScreen(172);
        Emulator.waitFor("the titles", () -> title("事迹10") >= 0);
        while (GameState.current.selectedIndex != title("事迹10")) {
            Emulator.press(-2);
        }
        Emulator.press(-5);
        Emulator.waitForScreen(243);
        Emulator.press(-5);
        Emulator.waitForScreen(172);
        Emulator.waitFor("the title set", () -> "事迹10".equals(me.title));
        backToMap();
        // The character screen (main menu 1, then 1.Attributes) shows it.
        Emulator.press(-6);
        Emulator.waitForScreen(9);
        Emulator.press('1');
        Emulator.waitForScreen(17);
        Emulator.press('1');
        Emulator.waitForScreen(33);
        Emulator.waitFor("the title shown", () -> text(GameState.current.widget).contains("称号：事迹10"));
        backToMap();
    }

    @Test
    public void deedPointsAreClaimedOnceAndOnlyForACompleteDeed() throws Exception {
        int points = me.deeds;
        // Pet, the first list: deed 2010 is complete, 2011 is not.
        deeds('3', 169);
        Emulator.press(-5);
        Emulator.waitForScreen(173);
        Emulator.waitFor("the deeds", () -> deed(2010) != null);
        Emulator.press(-4, -5);
        Emulator.waitFor("the claim", () -> deed(2010).level == 2);
        Emulator.press(-5);
        waitForDialog("你已经领取事迹点数！");
        assertEquals(points + 10, me.deeds);
        Emulator.press(-2, -5);
        waitForDialog("你还不能领取事迹点数！");
        assertEquals(0, deed(2011).level);
        assertEquals(points + 10, me.deeds);
        backToMap();
    }

    @Test
    public void aRegionRewardBelowItsDeedPointsIsRefused() throws Exception {
        // The fourth region asks 40 deed points, more than these tests earn.
        deeds('5', 171);
        Emulator.waitFor("the regions", () -> GameState2.regionList.size() == 4);
        Emulator.press(-2, -2, -2, -5);
        waitForDialog("你还没有达到领取条件！");
        assertEquals(171, Emulator.screen());
        assertFalse(records().claimedRegions.contains(5));
        backToMap();
    }
}
