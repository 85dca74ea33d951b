import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * A request handler: ServerConnection calls writeTo for each queued request and readFrom for each
 * reply block sent to it.
 */
public interface Drawable {

	void writeTo(int cmd, DataOutputStream out) throws Exception;

	void readFrom(int cmd, DataInputStream in) throws Exception;
}
