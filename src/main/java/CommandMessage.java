/*
 * Encodes credential requests for commands 9 and 10 and decodes the server's replies, updating
 * shared client state in GameState2 and Role. writeTo serializes the String[] held in args.
 * readFrom reads the reply, still uses args for the credentials that were sent, and clears args on
 * every exit, so each args value serves one request and its reply. setFlag toggles the shared busy
 * flag around these requests.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class CommandMessage implements FlagHandler {

    public Object args;

    /**
     * Command 9 writes two strings and command 10 writes three, taken from args in array order;
     * other commands write nothing.
     */
    public void writeTo(int cmd, DataOutputStream s) throws Exception {
        String[] ss;
        switch (cmd) {
            default:
                return;

            case 9:
                ss = (String[]) args;
                GameState2.writeString(s, ss[0]);
                GameState2.writeString(s, ss[1]);
                break;

            case 10:
                ss = (String[]) args;
                GameState2.writeString(s, ss[0]);
                GameState2.writeString(s, ss[1]);
                GameState2.writeString(s, ss[2]);
                break;
        }
    }

    public void readFrom(int cmd, DataInputStream s) throws Exception {
        try {
            // Codes 226..255 stand for negative status codes: 255 becomes -1, 246 becomes -10 and
            // 226 becomes -30. Busy is cleared before any branch runs, even one that throws.
            if (cmd >= 226) {
                cmd -= 256;
                GameState2.busy = false;
                if (cmd == -1) {
                    String message;
                    if ((message = GameState2.readString(s)) != null) {
                        GameState2.addDialog(-1, 1, message, -1);
                    }
                } else if (cmd == -10) {
                    GameState2.readString(s);
                    // The string is consumed either way. The battle state changes only when a
                    // battle view exists, its end is not pending and screen 5 is showing.
                    if (GameState2.battleView != null && !GameState2.battleView.f_endPending && GameState2.screenId == 5) {
                        GameState2.battleState = 3;
                    }
                } else if (cmd == -11) {
                    String message = GameState2.readString(s);
                    if (GameState2.gameConnection != null) {
                        GameState2.gameConnection.shutdown();
                    }
                    GameState2.addDialog(-11, 1, message, -1);
                } else if (cmd == -12) {
                    String message;
                    // An empty message shows no dialog, but state 8 is still pushed.
                    if ((message = GameState2.readString(s)).length() > 0) {
                        GameState2.addDialog(-1, 1, message, -1);
                    }
                    GameState.push(null, 8);
                } else if (cmd == -3) {
                    // Caught below, where it is shown in a dialog, busy is cleared and the
                    // exception is rethrown.
                    throw new Exception("\u7f51\u7edc\u5f02\u5e38\uff01");
                } else if (cmd == -9) {
                    GameState2.addDialog(-9, 1, GameState2.readString(s), -1);
                    GameState2.postEvent(null, 2);
                } else if (cmd == -13) {
                    String message;
                    if ((message = GameState2.readString(s)) != null && message.length() > 0) {
                        // Appends a fixed question to the message and passes flag byte 1; code -14
                        // keeps its message unchanged and passes flag byte 2.
                        GameState2.addDialogWithFlag(-13, 1, message + " \u662f\u5426\u7ee7\u7eed\u6e38\u620f?", 1, (byte) 1);
                    }
                } else if (cmd == -14) {
                    String message;
                    if ((message = GameState2.readString(s)) != null && message.length() > 0) {
                        GameState2.addDialogWithFlag(-14, 1, message, 1, (byte) 2);
                    }
                } else if (cmd == -16) {
                    String url = GameState2.readString(s);
                    try {
                        GameState2.midlet.platformRequest(url);
                    } catch (Exception exception) {
                    }
                } else if (cmd == -17) {
                    String message = GameState2.readString(s);
                    GameState2.gameConnection.shutdown();
                    GameState2.addDialog(-17, 1, message, -1);
                } else if (cmd == -18) {
                    String message = GameState2.readString(s);
                    GameState2.gameConnection.shutdown();
                    GameState2.addDialog(-100, 1, message, -1);
                } else {
                    // cmd is non-negative here only when the original code was 256 or more, which
                    // is treated as a local error; other negative codes just have their string
                    // consumed.
                    if (cmd >= 0) {
                        throw new Exception("\u672c\u5730\u5f02\u5e38\uff01");
                    }
                    GameState2.readString(s);
                }
            } else {
                switch (cmd) {
                    default:
                        return;

                    case 9:
                    case 10:
                        // The reply's two strings become the current user name and password, while
                        // the credentials sent are copied from args, which must still hold the
                        // request's array.
                        GameState2.userNameText = GameState2.readString(s);
                        GameState2.passwordText = GameState2.readString(s);
                        Role.loginName = ((String[]) args)[0];
                        Role.loginPassword = ((String[]) args)[1];
                        GameState2.saveRecord(1);
                        if (GameState2.localRole.id > 0) {
                            // Uses the last-login record when its first entry is non-empty, else
                            // the first listed server; entries 1 to 4 of that record then set the
                            // connection addresses.
                            GameState2.selectedServer = GameState2.lastLogin[0].length() > 0 ? GameState2.lastLogin : (String[]) GameState2.serverList.elementAt(0);
                            ServerConnection.defaultUrl = GameState2.selectedServer[1];
                            HttpRequest.serverHost = GameState2.selectedServer[2];
                            HttpRequest.serverPort = GameState2.selectedServer[3];
                            HttpRequest.serverPath = GameState2.selectedServer[4];
                            // networkMode 1 gives ServerConnection type 13, and any other mode
                            // below 10 gives type 12. Modes 10, 11 and 14 give an HttpRequest, and
                            // every other mode passes itself as the type, so mode 12 builds
                            // ServerConnection type 12.
                            GameState2.gameConnection = GameState2.networkMode == 1 ? new ServerConnection(GameState2.replyListener, 13)
                                    : GameState2.networkMode < 10 ? new ServerConnection(GameState2.replyListener, 12) : (GameState2.networkMode <= 11 || GameState2.networkMode == 14) ? new HttpRequest(GameState2.replyListener, GameState2.networkMode)
                                    : new ServerConnection(GameState2.replyListener, GameState2.networkMode);
                            GameState2.postEvent(new String[]{
                                GameState2.userNameText, GameState2.passwordText
                            }, 1);
                        } else {
                            // A non-positive local role id pushes state 7 instead of connecting.
                            GameState.push(null, 7);
                        }
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            GameState2.addDialog(-1, 1, e.toString() + "cmd: " + cmd, -1);
            GameState2.busy = false;
            throw e;
        } finally {
            // Runs on every exit, including the rethrow, so args never outlives its reply.
            args = null;
        }
    }

    /**
     * Only commands 9 and 10 drive busy; raising it also zeroes lastRequestTime.
     */
    public void setFlag(int cmd, boolean flag) {
        switch (cmd) {
            case 9:
            case 10:
                GameState2.busy = flag;
                if (flag) {
                    GameState2.lastRequestTime = 0L;
                }
                return;
        }
    }
}
