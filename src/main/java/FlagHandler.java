/**
 * A Drawable that also accepts a per-command boolean flag through setFlag.
 */
public interface FlagHandler extends Drawable {

    void setFlag(int cmd, boolean flag);

}
