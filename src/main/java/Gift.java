/**
 * A titled text entry from a server list: help entries (reply 106), gift packs (reply 119),
 * notices (reply 133) and quiz questions (reply 134).
 */
public final class Gift {
    public int id;
    public String title;
    public String text;
    /** Quiz only: the number of answers, and the first value of the question, sent back with the answer. */
    public byte answerCount;
    public short questionNumber;

    public Gift(int id, String title) {
        this.id = id;
        this.title = title;
    }
}
