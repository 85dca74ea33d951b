/**
 * The probe ServerThread starts for network modes below 3: an HttpRequest of the given type that
 * asks once for the server list (150). A reply sets networkMode to that type and marks it the
 * active connection (ServerConnection.run), so the game connection is then built for that mode.
 */
public final class NetConnection {
	/* Settings that point the client at another server: -Dtribe.server=host:port/path */
	public static String overrideAddress = System.getProperty("tribe.server");
	public static String overrideExtra = System.getProperty("tribe.server.extra");

	public NetConnection(FlagHandler l, String address, int type) {
		new HttpRequest(l, address, type).sendIfNotPending(l, 150);
	}
}
