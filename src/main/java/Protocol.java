/**
 * The connection as its callers see it (a ServerConnection or an HttpRequest), and the 8-byte
 * session header: it starts every POST, the login replies read the server's 8 bytes into it, and
 * the title screen resets it.
 */
public interface Protocol {
	byte[] header = { 1, 0, 0, 0, 0, 0, 0, 0 };

	void shutdown();

	void enqueue(Drawable h, int cmd);

	void sendIfNotPending(Drawable h, int cmd);

	void onTick(int mode, long now);
}
