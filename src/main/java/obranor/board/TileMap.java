/*
 * Holds the board as static state: a BoardGrid of int values, loaded images with their ids, and
 * tables of cell-size, Actor and Human definitions keyed by type id, all filled by the load
 * methods from DataInputStreams. The grid values hold a background tile id, then one tile id per
 * cell, then three values per cell: tile id, content kind and an id. drawLayer paints the first
 * two parts and records where the third begins, and drawVisible walks that third part to draw
 * tiles and the humans and actors found in GameScreen.gameData. spawnObjects copies definitions
 * into the game data for kind 1 and 2 cells whose third value is 0, and writes the copies' serials
 * into the grid. Every method first compares integrityKeyA or integrityKeyB with an entry of
 * GuardTable.guardValues and returns 0, null, false or nothing when they differ.
 */
package obranor.board;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import obranor.game.GameScreen;
import unnamed.GuardTable;

public class TileMap
{
    private static Image[] images;
    private static int[] imageIds;
    /**
     * Viewport size in pixels; drawVisible clears and re-clips to this 128 by 128 area.
     */
    public static int viewWidth;
    public static int viewHeight;
    public static int loadedImageCount;
    private static Hashtable objectDefs;
    private static Hashtable humanDefs;
    private static Hashtable cellDefs;
    /**
     * Set to the last count loadImages read, or by loadGrid to its value count plus one.
     */
    public static int imageCount;
    private static BoardGrid grid;
    private static byte pendingIndex;
    /**
     * Index in the grid data where the three-value cell section starts; only drawLayer sets it, so
     * drawLayer must run before drawVisible can read that section.
     */
    private static int layerOffset;
    public static int integrityKeyA;
    public static int integrityKeyB;
    public static Actor focusObject;
    
    static {
        integrityKeyA = 43446;
        integrityKeyB = 53143;
        TileMap.viewWidth = 128;
        TileMap.viewHeight = 128;
        TileMap.objectDefs = new Hashtable();
        TileMap.humanDefs = new Hashtable();
        TileMap.cellDefs = new Hashtable();
        TileMap.imageCount = 1;
        TileMap.loadedImageCount = 0;
        TileMap.grid = new BoardGrid();
        TileMap.pendingIndex = -1;
        TileMap.layerOffset = 0;
        TileMap.focusObject = null;
    }
    
    // Draws one tile per grid cell and returns the data offset just past the layer.
    private static int drawRows(final Graphics graphics, int offset, final int originX, final int originY) 
    {
        if (integrityKeyB != GuardTable.guardValues[19]) {
            return 0;
        }
        for (int i = 0; i < TileMap.grid.getRows(); i++) {
            for (int column = 0; column < TileMap.grid.getColumns(); column++) {
                final int tile = TileMap.grid.dataAt(offset++);
                // Zero or negative values mark an empty cell; offset still advances past them.
                if (tile > 0) {
                    final Image image = getImage(tile);
                    final CellCoords cellDef = getCellDef(tile);
                    if (image != null) {
                        // The image is centered horizontally over its footprint and bottom-aligned
                        // with it, with anchor 0 as top-left. For a 2 by 1 cell definition (16 by
                        // 8 px) and a 24 by 32 image, shiftX = 12 - 8 = 4 and shiftY = 32 - 8 =
                        // 24, so the image starts 4 px left of and 24 px above the cell's pixel
                        // corner.
                        final int tileWidth = cellDef.getCellX() * Cell.getTileWidth();
                        final int tileHeight = cellDef.getCellY() * Cell.getTileHeight();
                        final int shiftX = image.getWidth() / 2 - tileWidth / 2;
                        final int shiftY = image.getHeight() - tileHeight;
                        graphics.drawImage(image, column * Cell.getTileWidth() - shiftX + originX, i * Cell.getTileHeight() - shiftY + originY, 0);
                    }
                }
            }
        }
        // Equals the starting offset plus rows times columns; on a 16 by 16 grid called with 1, it
        // returns 257.
        return offset;
    }
    
    /**
     * Paints the fixed part of the map: first the first data value as a background tile stepped
     * across the grid by its own footprint, then the one-tile-per-cell layer through drawRows. It
     * stores where the per-cell section starts, for drawVisible to use.
     */
    public static void drawLayer(final Graphics graphics, final int originX, final int originY) 
    {
        if (integrityKeyB != GuardTable.guardValues[19]) {
            return;
        }
        // offset is 1 after this read whether or not a background tile is present, so drawRows
        // starts at the second value in every case.
        int offset = 0;
        final int tile = TileMap.grid.dataAt(offset++);
        if (tile > 0) {
            final CellCoords cellDef = getCellDef(tile);
            // The first value is a background tile repeated over the whole map.
            for (int row = 0; row < TileMap.grid.getRows(); row += cellDef.getCellY()) {
                // Columns step by cellX as rows step by cellY, so copies sit edge to edge; a 2 by
                // 2 background on a 16 by 16 grid is drawn 8 times 8, 64 times.
                for (int column = 0; column < TileMap.grid.getColumns(); column += cellDef.getCellX()) {
                    final Image image = getImage(tile);
                    if (image != null) {
                        final int tileWidth = cellDef.getCellX() * Cell.getTileWidth();
                        final int tileHeight = cellDef.getCellY() * Cell.getTileHeight();
                        final int shiftX = image.getWidth() / 2 - tileWidth / 2;
                        final int shiftY = image.getHeight() - tileHeight;
                        graphics.drawImage(image, column * Cell.getTileWidth() - shiftX + originX, row * Cell.getTileHeight() - shiftY + originY, 0);
                    }
                }
            }
        }
        // drawRows returns 0 when its key check fails, which puts layerOffset back to 0.
        TileMap.layerOffset = drawRows(graphics, offset, originX, originY);
    }
    
    /**
     * Clears the view to one solid color, then draws the per-cell section for the given row and
     * column range. Each cell is drawn by its kind: 0 as a plain tile image, 1 through the Human
     * with the stored id, 2 through the Actor with the stored id; other kinds draw nothing. Rows
     * are the outer loop, so later rows paint over earlier ones.
     */
    public static void drawVisible(final Graphics graphics, final int originX, final int originY, int firstRow, int lastRow, int firstColumn, int lastColumn, final long time) 
    {
        if (integrityKeyA != GuardTable.guardValues[18]) {
            return;
        }
        graphics.setColor(8212261);
        graphics.fillRect(0, 0, TileMap.viewHeight, TileMap.viewWidth);
        // Widens the range by 8 cells each way, clamped to the grid, so cells just outside the
        // view whose images are shifted up or sideways still get drawn. With 16 rows, firstRow 3
        // and lastRow 20 become 0 and 16.
        firstRow -= 8;
        lastRow += 8;
        if (firstRow < 0) {
            firstRow = 0;
        }
        if (lastRow > TileMap.grid.getRows()) {
            lastRow = TileMap.grid.getRows();
        }
        firstColumn -= 8;
        lastColumn += 8;
        if (firstColumn < 0) {
            firstColumn = 0;
        }
        if (lastColumn > TileMap.grid.getColumns()) {
            lastColumn = TileMap.grid.getColumns();
        }
        for (int i = firstRow; i < lastRow; i++) {
            for (int column = firstColumn; column < lastColumn; column++) {
                // Each cell holds three values: tile id, content kind, object id.
                final int index = TileMap.layerOffset + TileMap.grid.getColumns() * 3 * i + 3 * column;
                // For column c of row r on a 10-column grid, the tile id sits at layerOffset + 30r
                // + 3c, with the kind and the id in the next two slots.
                final int tile = TileMap.grid.dataAt(index);
                if (tile > 0) {
                    final int kind = TileMap.grid.dataAt(index + 1);
                    final CellCoords cellDef = getCellDef(tile);
                    switch (kind) {
                        case 0: {
                            final Image image = getImage(tile);
                            if (image != null) {
                                final int tileWidth = cellDef.getCellX() * Cell.getTileWidth();
                                final int tileHeight = cellDef.getCellY() * Cell.getTileHeight();
                                final int shiftX = image.getWidth() / 2 - tileWidth / 2;
                                final int shiftY = image.getHeight() - tileHeight;
                                graphics.drawImage(image, column * Cell.getTileWidth() - shiftX + originX, i * Cell.getTileHeight() - shiftY + originY, 0);
                            }
                            break;
                        }
                        case 1: {
                            // The third value is passed as an id to GameScreen.gameData, whose
                            // roles spawnObjects fills with copies.
                            final Human human = GameScreen.gameData.getRole(TileMap.grid.dataAt(index + 2));
                            if (human != null) {
                                human.render(graphics, originX, originY, time);
                            }
                            // Sets a full-view clip before the next cell is drawn, whatever clip
                            // the render call left behind.
                            graphics.setClip(0, 0, TileMap.viewHeight, TileMap.viewWidth);
                            break;
                        }
                        case 2: {
                            final Actor actor = GameScreen.gameData.getItemById(TileMap.grid.dataAt(index + 2));
                            if (actor != null) {
                                actor.drawFlipped(graphics, originX, originY, time);
                            }
                            graphics.setClip(0, 0, TileMap.viewHeight, TileMap.viewWidth);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Returns the stored definition itself, not a copy, or null for an unknown id. Height and width
     * are refreshed from each cell definition whose cellZ equals the id, and the last match wins.
     */
    public static Actor getObject(final int id) {
        if (integrityKeyA != GuardTable.guardValues[18]) {
            return null;
        }
        final Object object = TileMap.objectDefs.get(new Integer(id));
        if (object == null) {
            return null;
        }
        final Actor actor = (Actor) object;
        final Enumeration elements = TileMap.cellDefs.elements();
        while (elements.hasMoreElements()) {
            final CellCoords cellDef = (CellCoords) elements.nextElement();
            if (cellDef.getCellZ() == id) {
                actor.setHeight(cellDef.getCellY());
                actor.setWidth(cellDef.getCellX());
            }
        }
        return actor;
    }
    
    /**
     * Like getObject, returns the stored Human definition itself and overwrites its height and
     * width from each cell definition whose cellZ equals id.
     */
    public static Human getHuman(final int id) {
        if (integrityKeyA != GuardTable.guardValues[18]) {
            return null;
        }
        final Human human = (Human) TileMap.humanDefs.get(new Integer(id));
        final Enumeration elements = TileMap.cellDefs.elements();
        while (elements.hasMoreElements()) {
            final CellCoords cellDef = (CellCoords) elements.nextElement();
            if (cellDef.getCellZ() == id) {
                human.setHeight(cellDef.getCellY());
                human.setWidth(cellDef.getCellX());
            }
        }
        return human;
    }
    
    /**
     * Linear search of the parallel id and image arrays: the first matching slot wins and an
     * unmatched id gives null. loadImages must have run first, since imageIds starts null.
     */
    public static Image getImage(final int id) {
        if (integrityKeyB != GuardTable.guardValues[19]) {
            return null;
        }
        for (int i = 0; i < TileMap.imageIds.length; i++) {
            if (TileMap.imageIds[i] == id) {
                return TileMap.images[i];
            }
        }
        return null;
    }
    
    public static CellCoords getCellDef(final int id) 
    {
        if (integrityKeyA != GuardTable.guardValues[18]) {
            return null;
        }
        return (CellCoords) TileMap.cellDefs.get(new Integer(id));
    }
    
    public static BoardGrid getGrid() {
        if (integrityKeyB != GuardTable.guardValues[19]) {
            return null;
        }
        return TileMap.grid;
    }
    
    /**
     * Reads a count, then one actor record each: title, category, type id, label, and a list of
     * state steps. Each actor is stored under getTypeId(), so a later record with the same key
     * replaces the earlier one.
     */
    public static void loadObjects(final DataInputStream dataInputStream) throws IOException {
        if (integrityKeyB != GuardTable.guardValues[19]) {
            return;
        }
        final int count = dataInputStream.readInt();
        for (int n = 0; n < count; n++) {
            final Actor actor = new Actor();
            actor.setTitle(dataInputStream.readUTF());
            actor.setCategory(dataInputStream.readByte());
            actor.setTypeId(dataInputStream.readInt());
            actor.setLabel(dataInputStream.readUTF());
            // Each step is laid out as count, script, visible, source id, target id, mode and
            // repeat, then the optional fields, then kind.
            final int stateCount = dataInputStream.readInt();
            for (int i = 0; i < stateCount; i++) {
                final Action action = new Action();
                action.setCount(dataInputStream.readInt());
                action.setScript(dataInputStream.readUTF());
                action.setVisible(dataInputStream.readBoolean());
                action.setSourceId(dataInputStream.readInt());
                action.setTargetId(dataInputStream.readInt());
                action.setMode(dataInputStream.readInt());
                action.setRepeat(dataInputStream.readBoolean());
                if (action.isRepeat()) {
                    action.setWidth(dataInputStream.readInt());
                    action.setFrame(dataInputStream.readInt());
                    action.setDelay(dataInputStream.readInt());
                }
                action.setKind(dataInputStream.readInt());
                if (action.getKind() == 3) {
                    action.setLabel(dataInputStream.readUTF());
                }
                actor.addState(action);
            }
            // Height and width are set here only if cell definitions were loaded earlier; otherwise
            // getObject sets them on lookup.
            final CellCoords cellDef = getCellDef(actor.getTypeId());
            if (cellDef != null) {
                actor.setHeight(cellDef.getCellY());
                actor.setWidth(cellDef.getCellX());
            }
            TileMap.objectDefs.put(new Integer(actor.getTypeId()), actor);
        }
    }
    
    /**
     * Reads a count, then one Human record each: thirteen header fields, an action count, and that
     * many action entries. Each entry is either an inline step list or a reference pair, and the
     * pairs are applied with swapAction once all of the record's entries are read. The result is
     * stored under getTypeId(), so a duplicate id replaces the earlier record.
     */
    public static void loadHumans(final DataInputStream dataInputStream) throws IOException 
    {
        if (integrityKeyA != GuardTable.guardValues[18]) {
            return;
        }
        final int count = dataInputStream.readInt();
        for (int n = 0; n < count; n++) {
            final Human human = new Human();
            human.setSpeechText(dataInputStream.readUTF());
            human.setLayer(dataInputStream.readByte());
            human.setTypeId(dataInputStream.readInt());
            human.setExperience(dataInputStream.readInt());
            human.setName(dataInputStream.readUTF());
            human.setPlayerControlled(dataInputStream.readBoolean());
            human.setInvincibleTime(dataInputStream.readInt());
            human.setBaseHp(dataInputStream.readInt());
            human.setBaseMagic(dataInputStream.readInt());
            human.setMoveSpeed(dataInputStream.readInt());
            human.setSleeping(dataInputStream.readBoolean());
            human.setDescription(dataInputStream.readUTF());
            human.setAttackRange(dataInputStream.readInt());
            final int actionCount = dataInputStream.readInt();
            // Sized before any addAction call, from the count read just above.
            human.initActions(actionCount);
            // Four type ids get fixed attack and defence values, and three of them also get a gold
            // multiplier; every other id keeps whatever Human sets by default.
            switch (human.getTypeId()) {
                case 21001: {
                    human.setBaseAttack(30);
                    human.setBaseDefence(10);
                    break;
                }
                case 23001: {
                    human.setBaseAttack(20);
                    human.setBaseDefence(5);
                    human.setGoldMultiplier(8);
                    break;
                }
                case 23002: {
                    human.setBaseAttack(25);
                    human.setBaseDefence(15);
                    human.setGoldMultiplier(4);
                    break;
                }
                case 23003: {
                    human.setBaseAttack(35);
                    human.setBaseDefence(5);
                    human.setGoldMultiplier(5);
                    break;
                }
                default: {
                    break;
                }
            }
            // Hold the reference entries in read order; pending counts them, so at most
            // actionCount slots are used.
            final int[] actionIds = new int[actionCount];
            final int[] targetIds = new int[actionCount];
            int pending = 0;
            for (int i = 0; i < actionCount; i++) {
                final Registry actionList = new Registry();
                actionList.setCount(dataInputStream.readInt());
                final int target = dataInputStream.readInt();
                // A negative target means the action list follows inline.
                if (target < 0) {
                    final int stepCount = dataInputStream.readInt();
                    for (int j = 0; j < stepCount; j++) {
                        final Action action = new Action();
                        action.setCount(dataInputStream.readInt());
                        action.setScript(dataInputStream.readUTF());
                        action.setVisible(dataInputStream.readBoolean());
                        action.setSourceId(dataInputStream.readInt());
                        action.setTargetId(dataInputStream.readInt());
                        action.setMode(dataInputStream.readInt());
                        action.setRepeat(dataInputStream.readBoolean());
                        if (action.isRepeat()) {
                            action.setWidth(dataInputStream.readInt());
                            action.setFrame(dataInputStream.readInt());
                            action.setDelay(dataInputStream.readInt());
                        }
                        action.setKind(dataInputStream.readInt());
                        if (action.getKind() == 3) {
                            action.setLabel(dataInputStream.readUTF());
                        }
                        // Unlike the object steps in loadObjects, human steps carry one more int,
                        // the speed, after the kind and the optional label.
                        action.setSpeed(dataInputStream.readInt());
                        actionList.add(action);
                    }
                    human.addAction(actionList);
                }
                else {
                    // For a reference entry only the count value and the target are kept; the
                    // empty Registry is dropped.
                    actionIds[pending] = actionList.getCount();
                    targetIds[pending++] = target;
                }
            }
            // Runs after every entry of this record has been read and every inline list added, in
            // the order the references appeared.
            for (int k = 0; k < pending; k++) {
                human.swapAction(actionIds[k], targetIds[k]);
            }
            TileMap.humanDefs.put(new Integer(human.getTypeId()), human);
        }
    }
    
    /**
     * Reads a count, then an id and a resource name per image. The arrays grow to the largest
     * count read, keeping what they hold. Entries below loadedImageCount are read and discarded,
     * so a repeated call loads only new entries.
     */
    public static void loadImages(final DataInputStream dataInputStream) throws IOException {
        if (integrityKeyB != GuardTable.guardValues[19]) {
            return;
        }
        final int imageCount = dataInputStream.readInt();
        // Overwrites the public count with this call's count, even when it is smaller than the
        // arrays.
        TileMap.imageCount = imageCount;
        // Growing copies the old slots to the front, so earlier ids and images keep their indexes;
        // the arrays never shrink.
        if (TileMap.images == null || TileMap.images.length < imageCount) {
            final Image[] grownImages = new Image[imageCount];
            final int[] grownIds = new int[imageCount];
            if (TileMap.images != null) {
                System.arraycopy(TileMap.images, 0, grownImages, 0, TileMap.images.length);
                System.arraycopy(TileMap.imageIds, 0, grownIds, 0, TileMap.imageIds.length);
            }
            TileMap.images = grownImages;
            TileMap.imageIds = grownIds;
        }
        // A first call with 3 entries loads slots 0 to 2 and leaves loadedImageCount at 3. A
        // second call with 5 grows the arrays to 5, skips the first 3 entries and loads slots 3
        // and 4.
        for (int i = 0; i < imageCount; i++) {
            if (i < TileMap.loadedImageCount) {
                // Already loaded: skip the entry.
                dataInputStream.readInt();
                dataInputStream.readUTF();
            }
            else {
                final int id = dataInputStream.readInt();
                // Image.createImage loads the named resource and throws IOException if it cannot,
                // which leaves the remaining entries unread.
                final Image image = Image.createImage(dataInputStream.readUTF());
                TileMap.images[i] = image;
                TileMap.imageIds[i] = id;
                ++TileMap.loadedImageCount;
            }
        }
    }
    
    /**
     * Reads a count, then cellZ, cellY and cellX for each definition, stored under cellZ so a
     * duplicate replaces the earlier one. cellX and cellY are the footprint in cells, which the
     * draw code multiplies by the 8-pixel tile size.
     */
    public static void loadCellDefs(final DataInputStream dataInputStream) throws IOException {
        if (integrityKeyB != GuardTable.guardValues[19]) {
            return;
        }
        final int count = dataInputStream.readInt();
        for (int n = 0; n < count; n++) {
            final CellCoords cellDef = new CellCoords();
            cellDef.setCellZ(dataInputStream.readInt());
            cellDef.setCellY(dataInputStream.readInt());
            cellDef.setCellX(dataInputStream.readInt());
            TileMap.cellDefs.put(new Integer(cellDef.getCellZ()), cellDef);
        }
    }
    
    /**
     * Records the human in the grid through applyRule. It passes the type id, the serial, the kind
     * value 1 that drawVisible and spawnObjects treat as a human, the position and the size.
     */
    public static void placeHuman(final Human human) 
    {
        if (integrityKeyA != GuardTable.guardValues[18]) {
            return;
        }
        TileMap.grid.applyRule(human.getTypeId(), human.getSerial(), (byte)1, human.getPosition(), human.getHeight(), human.getWidth());
    }
    
    /**
     * Scans the width by height rectangle from cell, adding the width index to x and the height
     * index to y. It reports a collision at the first cell whose value is -1 or positive. Only
     * zero and other negative values count as free, and a width or height of 0 checks nothing and
     * returns false.
     */
    public static boolean hasCollision(final Occupant occupant, final Cell cell, final int height, final int width) {
        if (integrityKeyB != GuardTable.guardValues[19]) {
            return false;
        }
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                final int cellValue = getGrid().cellValue(BoardGrid.KIND_EMPTY, cell.x + i, cell.y + j, 0);
                if (cellValue == -1) {
                    return true;
                }
                if (cellValue > 0) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Reads a count and that many ints, then hands them to BoardGrid.load. It also resets
     * loadedImageCount and sets it to the number of ints read, which changes how many entries a
     * later loadImages call skips; imageCount becomes the count plus one. On IOException the trace
     * is printed, the grid is left as it was, and false is returned.
     */
    public static boolean loadGrid(final DataInputStream dataInputStream) {
        if (integrityKeyB != GuardTable.guardValues[19]) {
            return false;
        }
        try {
            final int count = dataInputStream.readInt();
            final int[] array = new int[count];
            TileMap.imageCount = count + 1;
            TileMap.loadedImageCount = 0;
            for (int n = 0; n < count; n++) {
                array[n] = dataInputStream.readInt();
                ++TileMap.loadedImageCount;
            }
            TileMap.grid.load(array);
            return true;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }
    
    /**
     * Blocks the calling thread; an interrupt is printed rather than rethrown, which ends the
     * pause early.
     */
    private static void sleep(final long millis) {
        if (integrityKeyB != GuardTable.guardValues[19]) {
            return;
        }
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Walks every cell of the three-value section, starting after the cell count plus the header
     * size. It spawns each cell whose tile id is positive, whose kind is 1 or 2 and whose third
     * value is 0. Returns true only if a human was spawned; actors alone leave it false.
     */
    public static boolean spawnObjects() {
        if (integrityKeyB != GuardTable.guardValues[19]) {
            return false;
        }
        int index = TileMap.grid.getCellCount() + TileMap.grid.getHeaderSize();
        Human human = null;
        Actor actor = null;
        boolean spawned = false;
        for (int i = 0; i < TileMap.grid.getRows(); i++) {
            for (int column = 0; column < TileMap.grid.getColumns(); column++) {
                // Reading all three values moves index to the next cell before the checks, and the
                // slot arithmetic below relies on that.
                final int tile = TileMap.grid.dataAt(index++);
                final int kind = TileMap.grid.dataAt(index++);
                final int state = TileMap.grid.dataAt(index++);
                if (tile > 0 && kind == 1 && state == 0) {
                    final CellCoords cellDef = getCellDef(tile);
                    // getHuman returns the shared definition, so the spawn point, position and
                    // size set next stay on it; only the copy is added to the game data.
                    human = getHuman(tile);
                    // x takes the row index and y the column.
                    final Cell cell = new Cell(i, column);
                    human.setSpawnPoint(cell);
                    human.setPosition(cell);
                    human.setWidth(cellDef.getCellX());
                    human.setHeight(cellDef.getCellY());
                    final Human copy = human.copy();
                    // Mark every covered cell with the spawned object's serial.
                    for (int row = 0; row < copy.getHeight(); row++) {
                        for (int col = 0; col < copy.getWidth(); col++) {
                            // index is three past the cell's start, so index - 1 is its third
                            // slot, and each step of col or row moves 3 or 3 times columns values.
                            // On a 10-column grid with the cell starting at s, row 1 col 2 writes
                            // s + 3 + 36 - 1 = s + 38, the third slot of the cell one row down and
                            // two columns right.
                            TileMap.grid.setData(index + (col + TileMap.grid.getColumns() * row) * 3 - 1, copy.getSerial());
                        }
                    }
                    if (copy.isPlayerControlled()) {
                        GameScreen.gameData.addRole(copy);
                    }
                    else {
                        GameScreen.gameData.addRole(copy);
                    }
                    spawned = true;
                }
                else if (tile > 0 && kind == 2 && state == 0) {
                    final CellCoords cellDef = getCellDef(tile);
                    // As with humans, the definition's position and size are changed before the
                    // copy is taken.
                    actor = getObject(tile);
                    actor.setPosition(new Cell(i, column));
                    actor.setWidth(cellDef.getCellX());
                    actor.setHeight(cellDef.getCellY());
                    final Actor copy = actor.copy();
                    GameScreen.gameData.addItem(copy);
                    for (int row = 0; row < copy.getHeight(); row++) {
                        for (int col = 0; col < copy.getWidth(); col++) {
                            // Actors also write their serial into the covered cells' state slots.
                            TileMap.grid.setData(index + (col + TileMap.grid.getColumns() * row) * 3 - 1, copy.getSerial());
                        }
                    }
                }
            }
        }
        TileMap.pendingIndex = -1;
        return spawned;
    }
}
