/**
 * Thread that, when run, opens one NetConnection for GameState2.replyListener: mode 1 uses
 * serverAddress with code 11, modes 0 and 2 use serverExtra with code 10, and other modes do
 * nothing. If NetConnection.overrideAddress is set, the constructor first copies the override
 * address and extra into both static fields.
 */
public final class ServerThread extends Thread
{
	
	public static String serverAddress = "server.example:8897/center/GameComm";
	public static String serverExtra = "";
	public int mode;
	
	public ServerThread(int mode)
	{
		this.mode = mode;
		if (NetConnection.overrideAddress != null)
		{
			serverAddress = NetConnection.overrideAddress;
			serverExtra = NetConnection.overrideExtra;
		}
	}
	
	public final void run()
	{
		switch (mode)
		{
			case 0:
			case 2:
				new NetConnection(GameState2.replyListener, serverExtra, 10);
				break;
				
			case 1:
				new NetConnection(GameState2.replyListener, serverAddress, 11);
				return;
				
			default:
				break;
		}
	}
}
