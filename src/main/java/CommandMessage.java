import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class CommandMessage implements FlagHandler {

    public Object args;

    public void writeCommand(int cmd, DataOutputStream s) throws Exception {
        String[] ss;
        switch (cmd) {
            default:
                return;

            case 9:
                ss = (String[]) args;
                Game.writeString(s, ss[0]);
                Game.writeString(s, ss[1]);
                break;

            case 10:
                ss = (String[]) args;
                Game.writeString(s, ss[0]);
                Game.writeString(s, ss[1]);
                Game.writeString(s, ss[2]);
                break;
        }
    }

    public void readCommand(int cmd, DataInputStream s) throws Exception {
        try {
            if (cmd >= 226) {
                cmd -= 256;
                Game.busy = false;
                if (cmd == -1) {
                    String message;
                    if ((message = Game.readString(s)) != null) {
                        Game.addDialog(-1, 1, message, -1);
                    }
                } else if (cmd == -10) {
                    Game.readString(s);
                    if (Game.overlayPanel != null && !Game.overlayPanel.done && Game.screenCode == 5) {
                        Game.nextScreen = 3;
                    }
                } else if (cmd == -11) {
                    String message = Game.readString(s);
                    if (Game.uiPanel != null) {
                        Game.uiPanel.clear();
                    }
                    Game.addDialog(-11, 1, message, -1);
                } else if (cmd == -12) {
                    String message;
                    if ((message = Game.readString(s)).length() > 0) {
                        Game.addDialog(-1, 1, message, -1);
                    }
                    ScreenStack.push(null, 8);
                } else if (cmd == -3) {
                    throw new Exception("\u7f51\u7edc\u5f02\u5e38\uff01");
                } else if (cmd == -9) {
                    Game.addDialog(-9, 1, Game.readString(s), -1);
                    Game.postEvent(null, 2);
                } else if (cmd == -13) {
                    String message;
                    if ((message = Game.readString(s)) != null && message.length() > 0) {
                        Game.addDialogWithFlag(-13, 1, message + " \u662f\u5426\u7ee7\u7eed\u6e38\u620f?", 1, (byte) 1);
                    }
                } else if (cmd == -14) {
                    String message;
                    if ((message = Game.readString(s)) != null && message.length() > 0) {
                        Game.addDialogWithFlag(-14, 1, message, 1, (byte) 2);
                    }
                } else if (cmd == -16) {
                    String url = Game.readString(s);
                    try {
                        Game.midlet.platformRequest(url);
                    } catch (Exception exception) {
                    }
                } else if (cmd == -17) {
                    String message = Game.readString(s);
                    Game.currentConnection.close();
                    Game.addDialog(-17, 1, message, -1);
                } else if (cmd == -18) {
                    String message = Game.readString(s);
                    Game.currentConnection.close();
                    Game.addDialog(-100, 1, message, -1);
                } else {
                    if (cmd >= 0) {
                        throw new Exception("\u672c\u5730\u5f02\u5e38\uff01");
                    }
                    Game.readString(s);
                }
            } else {
                switch (cmd) {
                    default:
                        return;

                    case 9:
                    case 10:
                        Game.userName = Game.readString(s);
                        Game.password = Game.readString(s);
                        Role.targetName = ((String[]) args)[0];
                        Role.roleName = ((String[]) args)[1];
                        Game.saveRecord(1);
                        if (Game.localRole.id > 0) {
                            Game.currentRow = Game.defaultRow[0].length() > 0 ? Game.defaultRow : (String[]) Game.rowList.elementAt(0);
                            ServerConnection.defaultUrl = Game.currentRow[1];
                            HttpRequest.proxyHost = Game.currentRow[2];
                            HttpRequest.proxyPort = Game.currentRow[3];
                            HttpRequest.proxyUser = Game.currentRow[4];
                            Game.currentConnection = Game.saveVersion == 1 ? new ServerConnection(Game.serverUrl, 13)
                                    : Game.saveVersion < 10 ? new ServerConnection(Game.serverUrl, 12) : (Game.saveVersion <= 11 || Game.saveVersion == 14) ? new HttpRequest(Game.serverUrl, Game.saveVersion)
                                    : new ServerConnection(Game.serverUrl, Game.saveVersion);
                            Game.postEvent(new String[]{
                                Game.userName, Game.password
                            }, 1);
                        } else {
                            ScreenManager.showScreen(null, 7);
                        }
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            String text = e.toString();
            Game.addDialog(-1, 1, text + "cmd: " + cmd, -1);
            Game.busy = false;
            throw e;
        } finally {
            args = null;
        }
    }

    public void setFlag(int cmd, boolean flag) {
        switch (cmd) {
            case 9:
            case 10:
                Game.busy = flag;
                if (flag) {
                    Game.lastRefreshTime = 0L;
                }
                return;
        }
    }
}
