/*
 * Declares what the grid links: a kind, a type id and attach.
 */
package obranor.board;

public interface Occupant
{
    public final static byte STATE_ON = 1;
    public final static byte STATE_OFF = 0;

    public byte getKind();

    public int getTypeId();

    public void attach(Occupant who);
}
