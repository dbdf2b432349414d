/*
 * Holds a tile grid as one flat int array and answers movement and contact queries against it.
 * load parses a raw int stream into a header slot, one value per cell and three attribute layers
 * per cell. cellValue and fillRegion address the layers with the same formula, so reads see what
 * applyPlacements, applyRule and markNeighbors write. checkMove tests a footprint against the grid
 * edge, then probes the layer-0 cells it would step into through the isClear helpers and
 * handleCell. For a blocking cell, linkCell attaches the mover to the human or item whose kind and
 * id sit in layers 1 and 2.
 */
package obranor.board;

import obranor.game.GameScreen;

public class BoardGrid
{
    /**
     * Ints per cell in the attribute area: layer 0 is the blocking value handleCell tests, layer 1
     * the kind and layer 2 the id linkCell looks up.
     */
    public static final int LAYER_COUNT = 3;
    /**
     * Matches the 0x01 kind that linkCell resolves through getRole.
     */
    public static final Byte KIND_HUMAN = new Byte( (byte) 0x01 );
    /**
     * Assigned only in the static initializer; it is the kind argument of every grid call made
     * inside this class.
     */
    public static final Byte KIND_EMPTY;
    /**
     * Matches the 0x02 kind that linkCell resolves through getItemById.
     */
    public static final Byte KIND_FIXITY = new Byte( (byte) 0x02 );

    /**
     * Splits an encoded load entry: the quotient is the cell position and the remainder the stored
     * value.
     */
    public static final int ENCODE_BASE = 40000;

    private int columns;
    private int flags;
    /**
     * Set to 1 by load; data[0] holds the header field read from the stream.
     */
    private int headerSize;
    private int attributeSize;
    /**
     * rows * columns; it is both the size of the per-cell block after the header and the offset of
     * the attribute layers past it.
     */
    private int cellCount;
    /**
     * After load: [header][cellCount per-cell values][cellCount * 3 layer values]; it is null
     * until load runs, so every read needs load first.
     */
    private int[] data = null;
    /**
     * First grid dimension; cellValue bounds c and cell.x against it, and a cell's row-major slot
     * is c * columns + r.
     */
    private int rows;

    /**
     * Tests the ch cells one step beyond the y extent: after cell.y + cw - 1 when after is true,
     * before cell.y otherwise. It stops at the first blocker, so only that occupant gets linked.
     */
    private boolean isClearColumn(Occupant who, boolean after, Cell cell, int cw, int ch,
            int step)
    {
        for (int j = 0; j < ch; j++)
        {
            int c = cell.x + j;
            int r = 0;
            if (after)
            {
                // Example: cell.y 4, cw 2, step 1 gives r 6, the first column past the span 4..5.
                r = cell.y + cw + (step - 1);
            }
            else
            {
                // Example: cell.y 4, step 1 gives r 3.
                r = cell.y - step;
            }
            if (!handleCell(who, cellValue(KIND_EMPTY, c, r, 0), c, r))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * 测试指定方向上是否存在遮挡
     */
    private boolean isClearDiagonal(Occupant who, int which, Cell cell, int cw, int ch,
            int step)
    {
        int c = 0;
        int r = 0;
        // Each case picks one corner cell diagonally out: 1 is before x and after y, 2 before
        // both, 3 after x and before y, 4 after both; any other value leaves c and r at 0 and
        // probes cell (0,0).
        switch (which)
        {
        case 1:
            c = cell.x - step;
            r = cell.y + cw + (step - 1);
            break;
        case 2:
            c = cell.x - step;
            r = cell.y - step;
            break;
        case 3:
            // Example: cell.x 3, ch 2, step 1 gives c 5, just past rows 3..4.
            c = cell.x + ch + (step - 1);
            r = cell.y - step;
            break;
        case 4:
            c = cell.x + ch + (step - 1);
            r = cell.y + cw + (step - 1);
            break;
        }
        if (!handleCell(who, cellValue(KIND_EMPTY, c, r, 0), c, r))
        {
            return false;
        }
        return true;
    }

    /**
     * Tests the cw cells one step beyond the x extent: before cell.x when before is true, after
     * cell.x + ch - 1 otherwise.
     */
    private boolean isClearRow(Occupant who, boolean before, Cell cell, int cw, int ch,
            int step)
    {
        for (int j = 0; j < cw; j++)
        {
            int c = 0;
            if (before)
            {
                c = cell.x - step;
            }
            else
            {
                // With step 2 this skips a row: cell.x 3, ch 2 gives c 6.
                c = cell.x + ch + (step - 1);
            }
            int r = cell.y + j;
            if (!handleCell(who, cellValue(KIND_EMPTY, c, r, 0), c, r))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true only when the probed cell does not block. A null who counts as blocked, and -1
     * or any positive value blocks after linking who to the cell's occupant. Zero, any other
     * negative and the -100 that cellValue gives outside the grid take the clear branch.
     */
    public boolean handleCell(Occupant who, int value, int c, int r)
    {
        if (who == null)
        {
            return false;
        }
        if (value == -1)
        {
            linkCell(who, c, r);
            return false;
        }
        else if (value > 0)
        {
            linkCell(who, c, r);
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Resets the gw by gh footprint at cell: layers 0 and 2 become 0 and layer 1 becomes -1, so
     * handleCell treats those cells as clear and linkCell finds no id there.
     */
    public void markNeighbors(Cell cell, int gw, int gh)
    {
        for (int j = 0; j < 3; j++)
        {
            int d = 0;
            if (j == 1)
            {
                d = -1;
            }
            // Passing d as both direct and grid fills the whole region, first cell included, with
            // one value.
            fillRegion(KIND_EMPTY, cell.x, cell.y, j, d, gw, gh, d);
        }
    }

    /**
     * Reads layer 1 as the kind and layer 2 as the id; an id of 0 or a kind other than 0x01 or
     * 0x02 attaches nothing. On a match both sides call attach on each other, so the link is
     * mutual.
     */
    private void linkCell(Occupant occupant, int c, int r)
    {
        int kind = cellValue(KIND_EMPTY, c, r, 0x01);
        int hashcode = cellValue(KIND_EMPTY, c, r, 0x02);
        if (hashcode == 0)
        {
            return;
        }
        // Outside the grid both reads return -100, which matches neither kind, so nothing is
        // attached.
        if (kind == 0x01)
        {
            Human human = GameScreen.gameData.getRole(hashcode);
            if (human == null)
            {
                System.out.println("Class MapArray:"
                    + "Human is Null(Hashcode:" + hashcode + ") ");
                return;
            }
            occupant.attach(human);
            human.attach(occupant);
        }
        else if (kind == 0x02)
        {
            Actor fixity = GameScreen.gameData.getItemById(hashcode);
            if (fixity == null)
            {
                System.out.println("Class MapArray:"
                    + "Fixity is Null(Hashcode:" + hashcode + ") ");
                // When no item has this id, a role with the same id only adds a second log line;
                // nothing is attached either way.
                if (GameScreen.gameData.getRole(hashcode) != null)
                {
                    System.out.println("Class MapArray:"
                        + "Fixity should be Human(Hashcode:" + hashcode + ") ");
                }
                return;
            }
            occupant.attach(fixity);
            fixity.attach(occupant);
        }
    }

    public int dataAt(int index)
    {
        return data[index];
    }

    public int getColumns()
    {
        return columns;
    }

    public int getFlags()
    {
        return flags;
    }

    public int getHeaderSize()
    {
        return headerSize;
    }

    public int getAttributeSize()
    {
        return attributeSize;
    }

    public int getCellCount()
    {
        return cellCount;
    }

    /**
     * Returns -100 for cells outside the grid.
     */
    public int cellValue(Byte kind, int c, int r, int position)
    {
        if (c >= rows || r >= columns || c < 0 || r < 0)
        {
            return -100;
        }
        // Equals base + (c * columns + r) * 3 + position; with columns 10, c 2, r 3, position 1
        // the offset past header and per-cell block is 23 * 3 + 1 = 70.
        int index = cellCount + headerSize + (((c * columns) + (r + 1)) * LAYER_COUNT - LAYER_COUNT) + position;
        return (dataAt(index));
    }

    public int getRows()
    {
        return rows;
    }

    /**
     * Stamps a gw by gh footprint on the grid TileMap returns: the first cell gets passable in
     * layer 0 and every other cell -1, while all cells get layer as the kind and provider as the
     * id, so every cell but the first blocks and links to provider.
     */
    public void applyRule(int passable, int provider, byte layer, Cell cell, int gw, int gh)
    {
        int[] placements = { passable, layer, provider };
        int[] revert = { -1, layer, provider };
        TileMap.getGrid().applyPlacements(KIND_EMPTY, cell, gw, gh, placements,
            revert);
    }

    /**
     * True exactly for -1 and positive values, the same set handleCell treats as blocking.
     */
    public boolean isPassable(int value)
    {
        if (value == -1)
        {
            return true;
        }
        if (value > 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Returns 1 when the footprint already touches the edge it would cross, 2 when a probed cell
     * blocks, and 0 when the way is clear or which is outside 0..7. Directions go round: 0 is +y,
     * 2 is -x, 4 is -y, 6 is +x, and each odd value combines its two neighbours and also probes
     * the corner between them.
     */
    public byte checkMove(Occupant who, byte which, Cell cell, int cw, int ch,
            int step)
    {
        switch (which)
        {
        case 0:
            // Example: columns 10, cw 2, cell.y 8 gives 8 > 7, since the span 8..9 already reaches
            // the last column.
            if (cell.y > columns - cw - 1)
            {
                return 1;
            }
            if (isClearColumn(who, true, cell, cw, ch, step))
            {
                return 0;
            }
            return 2;
        case 1:
            if (cell.y > columns - cw - 1)
            {
                return 1;
            }
            if (cell.x < 1)
            {
                return 1;
            }
            // && stops at the first blocked side, so only that side's occupant gets linked and
            // later sides are not probed.
            if (isClearColumn(who, true, cell, cw, ch, step)
                && isClearRow(who, true, cell, cw, ch, step)
                && isClearDiagonal(who, 1, cell, cw, ch, step))
            {
                return 0;
            }
            return 2;
        case 2:
            if (cell.x < 1)
            {
                return 1;
            }
            if (isClearRow(who, true, cell, cw, ch, step))
            {
                return 0;
            }
            return 2;
        case 3:
            if (cell.x < 1)
            {
                return 1;
            }
            if (cell.y < 1)
            {
                return 1;
            }
            if (isClearColumn(who, false, cell, cw, ch, step)
                && isClearRow(who, true, cell, cw, ch, step)
                && isClearDiagonal(who, 2, cell, cw, ch, step))
            {
                return 0;
            }
            return 2;
        case 4:
            if (cell.y < 1)
            {
                return 1;
            }
            if (isClearColumn(who, false, cell, cw, ch, step))
            {
                return 0;
            }
            return 2;
        case 5:
            // Example: rows 12, ch 3, cell.x 9 gives 9 > 8, the span 9..11 ending on the last row.
            if (cell.x > rows - ch - 1)
            {
                return 1;
            }
            if (cell.y < 1)
            {
                return 1;
            }
            if (isClearColumn(who, false, cell, cw, ch, step)
                && isClearRow(who, false, cell, cw, ch, step)
                && isClearDiagonal(who, 3, cell, cw, ch, step))
            {
                return 0;
            }
            return 2;
        case 6:
            if (cell.x > rows - ch - 1)
            {
                return 1;
            }
            if (isClearRow(who, false, cell, cw, ch, step))
            {
                return 0;
            }
            return 2;
        case 7:
            if (cell.x > rows - ch - 1)
            {
                return 1;
            }
            if (cell.y > columns - cw - 1)
            {
                return 1;
            }
            if (isClearColumn(who, true, cell, cw, ch, step)
                && isClearRow(who, false, cell, cw, ch, step)
                && isClearDiagonal(who, 4, cell, cw, ch, step))
            {
                return 0;
            }
            return 2;
        default:
            return 0;
        }
    }

    /**
     * Expects raw as: magic, rows, columns, flags, a reserved word, the header field, an entry
     * count with that many per-cell entries, then an int count followed by pairs for layers 0 and
     * 1. It replaces data wholesale, and a stream shorter than its counts throws
     * ArrayIndexOutOfBoundsException.
     */
    public void load(int[] raw)
    {
        int offset = 0;
        int magic = raw[offset++];
        rows = raw[offset++];
        columns = raw[offset++];
        flags = raw[offset++];
        headerSize = 1;
        cellCount = rows * columns;
        attributeSize = rows * columns * LAYER_COUNT;
        // 1 + rows * columns * 4 ints: header, one per cell, three per cell.
        data = new int[headerSize + cellCount + attributeSize];
        for (int i = 0; i < data.length; i++)
        {
            data[i] = 0;
        }
        int pi = 0;
        int dataOffset = 0;
        int reserved = raw[offset++];
        int headerField = raw[offset++];
        data[dataOffset++] = headerField;
        int entryCount = raw[offset++];
        for (pi = 0; pi < entryCount; pi += 1)
        {
            int idx = raw[offset++];
            int position = 0;
            int row = 0;
            int column = 0;
            int index = 0;
            int value = 0;
            // A negative entry stores -1 at position |idx|; with columns 10, idx -25 gives row 2,
            // column 3, slot 24.
            if (idx < 0)
            {
                row = Math.abs(idx) / (columns + 1);
                column = Math.abs(idx) % (columns + 1);
                value = -1;
            }
            else
            {
                // With columns 10, idx 1000007 gives position 25 and value 7, then row 2 and
                // column 3, so the slot is 1 + 20 + 3 = 24.
                position = idx / ENCODE_BASE;
                value = idx % ENCODE_BASE;
                row = position / (columns + 1);
                column = position % (columns + 1);
            }
            // Positions use stride columns + 1 while the slot uses stride columns, so a decoded
            // column must stay below columns to land in its own row.
            index = headerSize + (row * columns) + column;
            data[index] = value;
        }
        // count is the number of ints that follow, two per entry, since each pass reads two and
        // steps pi by 2.
        int count = raw[offset++];
        for (pi = 0; pi < count; pi += 2)
        {
            int encoded = raw[offset++];
            int kind = raw[offset++];
            int column = 0;
            int position = 0;
            int row = 0;
            int blocking = -1;
            if (encoded < 0)
            {
                // Division truncates toward zero, so -1000007 gives position -25, read as row 2,
                // column 3; a value from -39999 to -1 lands on cell (0,0).
                position = encoded / ENCODE_BASE;
                blocking = -1;
                row = Math.abs(position) / (columns + 1);
                column = Math.abs(position) % (columns + 1);
            }
            else
            {
                position = encoded / ENCODE_BASE;
                // blocking goes to layer 0 and kind to layer 1; layer 2, the id, keeps 0 until a
                // later fill writes it.
                blocking = encoded % ENCODE_BASE;
                row = position / (columns + 1);
                column = position % (columns + 1);
            }
            // Example: columns 10, row 2, column 3 gives 1 + cellCount + 23 * 3, the slot
            // cellValue reads for c 2, r 3, position 0.
            int index = headerSize + (cellCount + ((row * columns) + column) * LAYER_COUNT);
            data[index] = blocking;
            data[index + 1] = kind;
        }
    }

    public void setData(int index, int value)
    {
        data[index] = value;
    }

    /**
     * Writes v1 and v2 into layers 0, 1 and 2 by array index, v1 for the region's first cell and
     * v2 for the rest; if either array is not of length 3 nothing is written.
     */
    public void applyPlacements(Byte kind, Cell cell, int gw, int gh, int[] v1,
            int[] v2)
    {
        if (!(v1.length == 3 && v2.length == 3))
        {
            return;
        }
        for (int index = 0; index < v1.length; index++)
        {
            fillRegion(kind, cell.x, cell.y, index, v1[index], gw, gh, v2[index]);
        }
    }

    /**
     * The first cell of the region gets direct, all others get grid.
     */
    public void fillRegion(Byte kind, int x, int y, int layer, int direct,
            int gw, int gh, int grid)
    {
        int start = getCellCount() + getHeaderSize();
        for (int c = 0; c < gw; c++)
        {
            for (int r = 0; r < gh; r++)
            {
                // Same slot formula as cellValue; the region is not clipped, so x + gw must not
                // exceed rows and y + gh must not exceed columns.
                int index = start + (((((x + c) * getColumns()) + ((y + r + 1)))
                    * LAYER_COUNT - LAYER_COUNT))
                    + layer;
                if (c == 0 && r == 0)
                {
                    setData(index, direct);
                }
                else
                {
                    setData(index, grid);
                }
            }
        }
    }

    /**
     * Runs once at class initialisation, giving KIND_EMPTY the kind value 0x03.
     */
    static
    {
        KIND_EMPTY = new Byte( (byte) 0x03 );
    }
}
