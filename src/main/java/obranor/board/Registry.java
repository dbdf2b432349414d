/*
 * Keeps Action objects in two parallel arrays, keyed by each action's script string, and finds
 * them by linear search. Each add rebuilds both arrays one slot longer, copying every existing
 * entry. count and index are a separate pair of values that add and find neither read nor change.
 */
package obranor.board;

class Registry
{
    private int count = 0;
    private int index = -1;
    private String[] keys;
    private Action[] units;
	
	Registry()
    {
        units = null;
        keys = null;
    }

    /**
     * 添加行为
     */
    public void add(Action unit)
    {
        if (units != null)
        {
            // Copies into temporaries, then into fresh arrays of the same length, keeping keys[i]
            // aligned with units[i]; unit must be non-null since getScript is called on it.
            Action[] tmpUnits = new Action[(units.length + 1)];
            String[] tmpKeys = new String[(keys.length + 1)];
            for (int i = 0; i < units.length; i++)
            {
                tmpUnits[i] = units[i];
                tmpKeys[i] = keys[i];
            }
            tmpUnits[tmpUnits.length - 1] = unit;
            tmpKeys[tmpKeys.length - 1] = unit.getScript();
            units = new Action[tmpUnits.length];
            keys = new String[tmpKeys.length];
            for (int i = 0; i < tmpUnits.length; i++)
            {
                units[i] = tmpUnits[i];
                keys[i] = tmpKeys[i];
            }
        }
        else
        {
            units = new Action[1];
            units[0] = unit;
            keys = new String[1];
            keys[0] = unit.getScript();
        }
    }

    /**
     * 查找行为
     */
    public Action find(String key)
    {
        // Nothing is found before the first add. With duplicate keys, the earliest unit wins.
        for (int i = 0; keys != null && i < keys.length; i++)
        {
            if (keys[i].equals(key))
            {
                return units[i];
            }
        }
        return null;
    }

    public int getCount()
    {
        return count;
    }

    public int getIndex()
    {
        return index;
    }

    public void setCount(int c)
    {
        this.count = c;
    }

    public void setIndex(int c)
    {
        this.index = c;
    }
}
