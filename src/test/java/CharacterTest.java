import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** J13: the character menu's attributes show the role's own values, as the stand-in holds them. */
public class CharacterTest {

    /**
     * role.look & 0xf picks the class name, so only low bits 0 to 3 have an entry.
     */
    private static final String[] CLASSES = {"战士", "法师", "骑士", "刺客"};

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.register("kate", "secret", "13912345678");
        Emulator.chooseServer();
        Emulator.createRole("Hero");
        // Waits for the role's data so that the view is built from the server's values.
        Emulator.waitFor("the role's data", () -> "Hero".equals(GameState2.localRole.displayName));
    }

    /** The attribute page's lines as one text (a long line may wrap, depending on the font). */
    private static String page() {
        // Joined with no separator, so a line the font wraps still matches as one piece.
        return String.join("", GameState.current.widget.lines);
    }

    private static void nextPage(String shows) throws InterruptedException {
        Emulator.press(-2);
        Emulator.waitFor(shows, () -> page().contains(shows));
    }

    @Test
    public void attributePagesShowTheRolesOwnValues() throws Exception {
        StandInServer.RoleRec role = Emulator.server.roles.values().iterator().next();
        StandInItems.Holdings values = Emulator.server.items.of(role);
        // Main menu, 1.Character, 1.Attributes
        Emulator.press(-6);
        Emulator.waitForScreen(9);
        Emulator.press(-5);
        Emulator.waitForScreen(17);
        Emulator.press(49);
        Emulator.waitForScreen(33);
        String social = page();
        for (String line : new String[] {"昵称：Hero", "等级：1", "职业：" + CLASSES[role.look & 0xf],
                "金钱：" + values.money, "绑定金币：" + values.boundGold, "流通金币：" + values.gold,
                "当前经验：" + values.exp, "所需经验：" + values.nextExp, "荣誉：" + values.honour}) {
            assertTrue(line + " in " + social, social.contains(line));
        }
        // The HP and MP summary is not among the lines; it is the third element of the screen's
        // data array.
        String[] summary = (String[]) ((Object[]) GameState.current.data)[2];
        assertTrue(summary[0], summary[0].equals("HP:" + values.hp + "/" + values.maxHp));
        assertTrue(summary[1], summary[1].equals("MP:" + values.mp + "/" + values.maxMp));
        nextPage("生命上限：" + values.maxHp);
        String basic = page();
        for (String line : new String[] {"魔力上限：" + values.maxMp, "物理攻击：" + values.combat[0],
                "物理防御：" + values.combat[1], "魔法攻击：" + values.combat[2], "命中：" + values.combat[7]}) {
            assertTrue(line + " in " + basic, basic.contains(line));
        }
        nextPage("火伤：0");
        // The view has four pages: the fourth -2 after the first page brings the nickname back.
        nextPage("人型易伤：0.00%");
        // the pages go round
        nextPage("昵称：Hero");
        Emulator.press(-7);
        Emulator.waitForScreen(17);
    }
}
