import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A second player on the emulator's stand-in, for the jobs between players. It speaks the
 * client's wire protocol (../shared/gaps/protocol.md 1-2) itself: one POST per command, the
 * session token in the header, payloads written by a layout as the stand-in reads them (b byte,
 * h short, i int, l long, S string).
 */
final class SecondClient {

    final String url;
    long token;
    final int roleId;
    private int seq = 2;
    /** Every reply block with a body, pushes included: {Integer reply id, byte[] body}. */
    final List<Object[]> received = new ArrayList<>();

    /** Registers the account, logs in and creates a role, which enters the world on map 1. */
    SecondClient(String account, String roleName) throws IOException {
        String base = "http://127.0.0.1:" + Emulator.server.port();
        post(base + "/center/GameComm", 10, "SSS", account, "secret", "13912345678");
        url = base + "/game/GameComm";
        token = body(post(url, 1, "SSiS", account, "secret", 0, "1."), 1).readLong();
        roleId = body(send(87, "Sbbb", roleName, 0, 0, 0), 87).readInt();
    }

    /** Sends one command and returns its reply blocks: {Integer id, byte[] body}. */
    List<Object[]> send(int cmd, String layout, Object... values) throws IOException {
        return post(url, cmd, layout, values);
    }

    /** The world poll (command 0) from a cell: other players see the role there. */
    List<Object[]> moveTo(int row, int col) throws IOException {
        return send(0, "bbb", row, col, 0);
    }

    /** The body of the first block with that reply id. */
    static DataInputStream body(List<Object[]> blocks, int id) {
        for (Object[] block : blocks) {
            if ((Integer) block[0] == id) {
                return new DataInputStream(new ByteArrayInputStream((byte[]) block[1]));
            }
        }
        throw new AssertionError("no reply " + id);
    }

    private List<Object[]> post(String to, int cmd, String layout, Object... values) throws IOException {
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(blocks);
        out.writeByte(seq = seq == 127 ? 2 : seq + 1);
        out.writeByte(cmd);
        for (int i = 0; i < layout.length(); i++) {
            Object v = values[i];
            switch (layout.charAt(i)) {
                case 'b': out.writeByte((Integer) v); break;
                case 'h': out.writeShort((Integer) v); break;
                case 'i': out.writeInt((Integer) v); break;
                case 'l': out.writeLong((Long) v); break;
                default:
                    out.writeBoolean(v != null);
                    if (v != null) {
                        out.writeUTF((String) v);
                    }
            }
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream post = new DataOutputStream(all);
        post.writeLong(token);
        post.writeByte(0x81);
        post.writeUTF("");
        post.writeUTF("1.");
        post.writeShort(blocks.size());
        blocks.writeTo(all);
        HttpURLConnection http = (HttpURLConnection) new URL(to).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.getOutputStream().write(all.toByteArray());
        List<Object[]> reply = new ArrayList<>();
        try (InputStream answer = http.getInputStream()) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(answer.readAllBytes()));
            while (in.read() > -1) {
                byte[] block = new byte[in.readShort()];
                in.readFully(block);
                if (block[1] != 0) {
                    Object[] entry = { block[2] & 0xff, java.util.Arrays.copyOfRange(block, 3, block.length) };
                    reply.add(entry);
                    received.add(entry);
                }
            }
        }
        return reply;
    }
}
