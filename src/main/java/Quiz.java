/**
 * The quiz NPC (kind 20). Its menu entry posts request 135 {-1, 0, 0} and then calls prepare().
 * The reply (134) builds the question with its answer links and opens screen 224 itself, so
 * nothing has to be set up before it arrives.
 */
public final class Quiz {

    public static void prepare() {
    }
}
