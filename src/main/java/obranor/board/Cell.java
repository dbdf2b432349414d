/*
 * Mutable pair of grid coordinates with a copy method; tiles are a fixed 8 by 8 pixels, the scale
 * TileMap uses to turn cell positions and footprints into pixels.
 */
package obranor.board;

public class Cell
{
    public int x;
    public int y;
    
    public Cell() {
        super();
        this.x = 0;
        this.y = 0;
    }
    public Cell(final int x, final int y) {
        super();
        this.x = 0;
        this.y = 0;
        this.x = x;
        this.y = y;
    }
    
    public Cell copy() {
        return new Cell(this.x, this.y);
    }
    
    public static int getTileWidth() {
        return 8;
    }
    
    public static int getTileHeight() {
        return 8;
    }
}
