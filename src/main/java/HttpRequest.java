/**
 * The game connection for network modes 10, 11 and 14: ServerConnection's send loop, sent to the
 * chosen server row's host, port and path (through the gateway for 10 and 14, as ServerConnection
 * does).
 */
public class HttpRequest extends ServerConnection {
	public static String serverHost = "";
	public static String serverPort = "";
	public static String serverPath = "";

	public HttpRequest(FlagHandler l, int type) {
		this(l, "", type);
	}

	/** An address is host[:port]/path; an empty one means the server row's. */
	public HttpRequest(FlagHandler l, String address, int type) {
		super(l, type, "http://" + (address.length() > 0 ? address : serverHost + ":" + serverPort + serverPath));
	}
}
