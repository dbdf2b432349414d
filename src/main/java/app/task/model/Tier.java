/*
 * Plain holder of three signed bytes, low, high and bonus; GameDataLoader reads them from the
 * stream in the order bonus, high, low.
 */
package app.task.model;

public class Tier {
	private byte low;
	private byte high;
	private byte bonus;

	public byte getLow() {
		return this.low;
	}

	public byte getHigh() {
		return this.high;
	}

	public byte getBonus() {
		return this.bonus;
	}

	public void setLow(byte low) {
		this.low = low;
	}

	public void setHigh(byte high) {
		this.high = high;
	}

	public void setBonus(byte bonus) {
		this.bonus = bonus;
	}
}
