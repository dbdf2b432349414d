/*
 * Holds NPC data in three shapes filled by GameDataLoader. Full NPC records have a name, two raw
 * byte blocks, weight, cost and TradeItem options. Group entries have id and rank, and daily quest
 * references have id and type. Fields a shape does not set keep their defaults, zero or null.
 */
package app.task.model;

import java.util.Vector;

public class NpcEntry {
	private int id;
	private String name;
	private byte type;
	private byte level;
	private byte[] payload;
	private byte[] extra;
	private int weight;
	private int cost;
	private Vector options;
	private byte rank;

	public String getName() {
		return this.name;
	}

	public int getId() {
		return this.id;
	}

	public byte getType() {
		return this.type;
	}

	public Vector getOptions() {
		return this.options;
	}

	public int getWeight() {
		return this.weight;
	}

	public int getCost() {
		return this.cost;
	}

	public byte[] getPayload() {
		return this.payload;
	}

	public byte[] getExtra() {
		return this.extra;
	}

	public byte getRank() {
		return this.rank;
	}

	public byte getLevel() {
		return this.level;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setType(byte type) {
		this.type = type;
	}

	/**
	 * Appends one option and creates the Vector on first use; null is ignored.
	 */
	public void addOption(TradeItem option) {
		if (option == null) {
			return;
		} else {
			if (this.options == null) {
				this.options = new Vector();
			}
			this.options.addElement(option);
		}
	}
	
	/**
	 * Replaces the options with the given elements, held in this entry's own Vector; null or empty
	 * input leaves existing options untouched, whereas addOption only ever appends.
	 */
	public void setOptions(Vector options) {
		if (options == null || options.isEmpty()) {
			return;
		} else {
			if (this.options == null) {
				this.options = new Vector();
			} else {
				this.options.removeAllElements();
			}
			for (int i = 0; i < options.size(); i++) {
				this.options.addElement(options.elementAt(i));
			}
		}
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public void setCost(int cost) {
		this.cost = cost;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}
	
	public void setExtra(byte[] extra) {
		this.extra = extra;
	}

	public void setRank(byte rank) {
		this.rank = rank;
	}

	public void setLevel(byte level) {
		this.level = level;
	}
}
