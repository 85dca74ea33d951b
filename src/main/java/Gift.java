/**
 * A titled text entry from a server list: help entries (reply 106), gift packs (reply 119),
 * notices (reply 133) and quiz questions (reply 134).
 */
public final class Gift {
    public int id;
    public String title;
    public String text;
    /** Set by the gift pack reply. */
    public String note;
    /** Quiz only: the number of answers and the reward icon. */
    public byte answerCount;
    public short reward;

    public Gift(int id, String title) {
        this.id = id;
        this.title = title;
    }
}
