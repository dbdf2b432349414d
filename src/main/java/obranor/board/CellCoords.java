/*
 * Stores three int cell coordinates with plain getters and setters; all start at zero and nothing
 * is validated.
 */
package obranor.board;

/** Holds three integer values. */
public class CellCoords {
	private int cellX;
	private int cellY;
	private int cellZ;

	public int getCellX() {
		return cellX;
	}

	public int getCellY() {
		return cellY;
	}

	public int getCellZ() {
		return cellZ;
	}

	public void setCellX(int cellX) {
		this.cellX = cellX;
	}

	public void setCellY(int cellY) {
		this.cellY = cellY;
	}

	public void setCellZ(int cellZ) {
		this.cellZ = cellZ;
	}
}
