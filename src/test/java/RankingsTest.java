import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** J31: the eight rankings of Social, 5.Rankings (screen 57), each from the roles and guilds the server holds. */
public class RankingsTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.register("rita", "secret", "13912345678");
        Emulator.chooseServer();
        Emulator.createRole("Rita");
        // Other players' roles, each of another class (warrior 0, mage 1, knight 2, assassin 3).
        role("Ann", 2, 30, 0, 500);
        role("Bob", 1, 12, 20, 3000);
        role("Cid", 0, 20, 5, 1500);
        role("Dan", 3, 8, 0, 200);
        StandInGuild.Guild small = new StandInGuild.Guild(1, "小盟"), big = new StandInGuild.Guild(2, "大盟");
        big.level = 3;
        Emulator.server.guild.guilds.add(small);
        Emulator.server.guild.guilds.add(big);
    }

    private static void role(String name, int job, int level, int deeds, int money) {
        StandInServer.RoleRec role = new StandInServer.RoleRec();
        role.id = 20000 + Emulator.server.roles.size();
        role.name = name;
        role.look = job;
        role.level = level;
        role.deeds = deeds;
        Emulator.server.roles.put(role.id, role);
        Emulator.server.items.of(role).money = money;
    }

    @Test
    public void eachListAsksItsCategoryAndShowsTheRanking() throws Exception {
        // Rita, the player's role, is a mage of level 1.
        assertEquals(1, Emulator.server.roles.values().iterator().next().look & 0xf);
        List<String> byLevel = Arrays.asList("1.Ann  30级", "2.Cid  20级", "3.Bob  12级", "4.Dan  8级", "5.Rita  1级");
        // Ties keep the order the server took the roles in.
        List<String> byDeeds = Arrays.asList("1.Bob  20点", "2.Cid  5点", "3.Rita  0点", "4.Ann  0点", "5.Dan  0点");
        int[] screens = { 234, 235, 236, 237, 238, 134, 135, 136 };
        // Rita holds a new role's 1000.
        List<String> byMoney = Arrays.asList("1.Bob  3000金钱", "2.Cid  1500金钱", "3.Rita  1000金钱", "4.Ann  500金钱", "5.Dan  200金钱");
        // Level, the four class levels, wealth, deeds, guild (by guild level).
        List<List<String>> rows = Arrays.asList(byLevel, Arrays.asList("1.Cid  20级"),
                Arrays.asList("1.Bob  12级", "2.Rita  1级"), Arrays.asList("1.Ann  30级"), Arrays.asList("1.Dan  8级"),
                byMoney, byDeeds, Arrays.asList("1.大盟  3级", "2.小盟  1级"));

        Emulator.press(-6);
        Emulator.waitForScreen(9);
        Emulator.press('3');
        Emulator.waitForScreen(19);
        Emulator.press('5');
        Emulator.waitForScreen(57);
        for (int i = 0; i < screens.length; i++) {
            while (GameState.current.selectedIndex != i) {
                Emulator.press(-2);
            }
            String label = ((String[]) ((Object[]) GameState.current.data)[0])[i];
            Emulator.press(-5);
            Emulator.waitForScreen(screens[i]);
            List<String> expected = rows.get(i);
            Emulator.waitFor(label + " rows", () -> GameState2.nameList.equals(new Vector<>(expected)));
            assertEquals(label, GameState.current.buttonLabels[0]);
            Emulator.press(-7);
            Emulator.waitForScreen(57);
        }
    }
}
