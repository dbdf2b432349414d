/*
 * Declares a resettable unit with liveness, completion, state and type queries, plus change
 * notifications carrying a script and two amounts.
 */
package obranor.board;

public interface Mover
{
    public void reset();

    /**
     * 是否可用
     */
    public boolean isAlive();

    /**
     * 是否完成
     */
    public boolean isDone();

    public byte getState();

    public int getTypeId();

    public void notifyChange(Mover source, String script, int amount, int bonus);
}
