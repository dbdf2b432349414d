/*
 * Stores item fields behind getters and setters, with copy for catalogue data; GameDataLoader uses
 * type to choose how an item's trailing bytes are read. Fields that a given use does not set keep
 * zero or null.
 */
package app.task.model;

/**
 * Catalogue items, NPC options and quest references all use this class. Each use fills only some
 * fields: type id plus label and type data, or bonus, or scale.
 */
public class TradeItem {
	/**
	 * Values of type: TYPE_PAIR items carry data and params of nine bytes each, TYPE_VALUE items
	 * carry amount, and TYPE_RESERVED items carry neither.
	 */
	public static final byte TYPE_PAIR = 0;
	public static final byte TYPE_VALUE = 1;
	public static final byte TYPE_RESERVED = 2;
	public static final byte STATE_IDLE = 0;
	public static final byte STATE_ACTIVE = 1;
	public static final byte STATE_PAUSED = 2;
	public static final byte STATE_DONE = 3;
	public static final byte STATE_FAILED = 4;
	public static final byte STATE_WAITING = 5;
	public static final byte STATE_LOCKED = 6;
	public static final byte STATE_CLOSED = 7;
	public static final byte SCOPE_SELF = 0;
	public static final byte SCOPE_ALL = 1;
	private int typeId;
	private byte type;
	private byte flags;
	private String label;
	private byte stage;
	private int amount;
	private byte[] data;
	private byte[] params;
	/**
	 * Set for quest requirements and item references; Requirements.addCondition drops any
	 * condition whose scale is zero.
	 */
	private byte scale;
	/**
	 * Set only on NPC options.
	 */
	private byte bonus;

	public int getTypeId() {
		return this.typeId;
	}

	public String getLabel() {
		return this.label;
	}

	public byte getStage() {
		return this.stage;
	}

	public byte getFlags() {
		return this.flags;
	}

	public byte getType() {
		return this.type;
	}

	public byte getScale() {
		return this.scale;
	}

	public byte[] getParams() {
		return this.params;
	}

	public byte[] getData() {
		return this.data;
	}

	public byte getBonus() {
		return this.bonus;
	}

	public int getAmount() {
		return this.amount;
	}

	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setScale(byte scale) {
		this.scale = scale;
	}

	public void setFlags(byte flags) {
		this.flags = flags;
	}
	
	public void setType(byte type) {
		this.type = type;
	}

	public void setStage(byte stage) {
		this.stage = stage;
	}

	public void setParams(byte[] params) {
		this.params = params;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public void setBonus(byte bonus) {
		this.bonus = bonus;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	/**
	 * Copies the catalogue fields into a new object; the data and params arrays are shared with
	 * the original, not cloned, and scale and bonus are left at zero.
	 */
	public TradeItem copy() {
		TradeItem item = new TradeItem();
		item.setTypeId(this.typeId);
		item.setLabel(this.label);
		item.setStage(this.stage);
		item.setType(this.type);
		item.setFlags(this.flags);
		item.setData(this.data);
		item.setParams(this.params);
		item.setAmount(this.amount);
		return item;
	}
}
