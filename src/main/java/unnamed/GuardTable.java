package unnamed;

import javax.microedition.lcdui.Displayable;

import obranor.game.GameMidlet;

/**
 * The integrity table that the guarded methods compare their constant fields with, and the
 * first start of the game.
 */
public class GuardTable
{
    /** One table of twenty ints; each index holds the value of the field compared there. */
    public static final int[] entries = { 1632, 18387, 12963, 46647, 17832, 5540, 48954, 32469,
            28346, 64189, 41919, 14406, 64189, 46647, 17972, 13729, 48954, 19373, 43446, 53143 };
    public static final int[] keys = entries;
    public static final int[] values = entries;
    public static final int[] guardValues = entries;

    private final GameMidlet midlet;

    public GuardTable(GameMidlet midlet)
    {
        this.midlet = midlet;
    }

    /** Shows the game screen. */
    public void start()
    {
        midlet.showScreen();
    }

    /** The Displayable to show instead of the game screen: none. */
    public static Displayable getCurrent()
    {
        return null;
    }
}
