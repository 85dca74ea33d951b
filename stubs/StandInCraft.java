/*
 * Stand-in for the game server's crafting, pets and skills, a part of StandInServer (which can't
 * be had here either).
 */
import java.io.IOException;
import java.util.List;

final class StandInCraft extends StandInServer.Part {

    StandInCraft(StandInServer server) {
        super(server);
    }

    @Override
    boolean handle(int cmd, List<Object> f, StandInServer.Reply reply, StandInServer.RoleRec me) throws IOException {
        return false;
    }
}
