/*
 * Holds one quest definition: numeric fields, texts, a Requirements object and, by kind, a Vector
 * of TradeItem references for side quests or NpcEntry references for daily quests. GameDataLoader
 * fills one per stream record. copy gives callers a separate object whose fields and Vectors can
 * change without touching the stored one.
 */
package app.task.model;

import java.util.Vector;

public class QuestInfo {
	/**
	 * Values of kind; GameDataLoader reads a kind-specific block only for QUEST_SIDE and
	 * QUEST_DAILY.
	 */
	public static final byte QUEST_MAIN = 0;
	public static final byte QUEST_SIDE = 1;
	public static final byte QUEST_DAILY = 2;
	private int id;
	private int level;
	private int gold;
	private int exp;
	private int limit;
	private int duration;
	private int sortIndex;
	private byte kind;
	private boolean repeatable;
	private String title;
	private String description;
	private String hint;
	private Requirements requirements;
	/**
	 * Stays null unless set from a non-empty Vector; GameDataLoader sets it only for side quests.
	 */
	private Vector items;
	/**
	 * Stays null unless set from a non-empty Vector; GameDataLoader sets it only for daily quests.
	 */
	private Vector npcs;

	public int getId() {
		return this.id;
	}

	public String getTitle() {
		return this.title;
	}

	public String getDescription() {
		return this.description;
	}

	public String getHint() {
		return this.hint;
	}

	public int getLevel() {
		return this.level;
	}

	public boolean isRepeatable() {
		return this.repeatable;
	}

	public byte getKind() {
		return this.kind;
	}

	public int getExp() {
		return this.exp;
	}

	public int getGold() {
		return this.gold;
	}

	public int getLimit() {
		return this.limit;
	}

	public Vector getItems() {
		return this.items;
	}

	public Vector getNpcs() {
		return this.npcs;
	}

	public int getDuration() {
		return this.duration;
	}

	public int getSortIndex() {
		return this.sortIndex;
	}

	public Requirements getRequirements() {
		return this.requirements;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setRepeatable(boolean repeatable) {
		this.repeatable = repeatable;
	}

	public void setKind(byte kind) {
		this.kind = kind;
	}

	public void setExp(int exp) {
		this.exp = exp;
	}

	public void setGold(int gold) {
		this.gold = gold;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setSortIndex(int sortIndex) {
		this.sortIndex = sortIndex;
	}

	public void setRequirements(Requirements requirements) {
		this.requirements = requirements;
	}
	
	/**
	 * Copies the elements into this quest's own Vector; null or empty input returns early and
	 * keeps any earlier items. setNpcs follows the same rule.
	 */
	public void setItems(Vector items) {
		if (items == null || items.isEmpty()) {
			return;
		} else {
			if (this.items == null) {
				this.items = new Vector();
			} else {
				this.items.removeAllElements();
			}
			for (int i = 0; i < items.size(); i++) {
				this.items.addElement(items.elementAt(i));
			}
		}
	}

	public void setNpcs(Vector npcs) {
		if (npcs == null || npcs.isEmpty()) {
			return;
		} else {
			if (this.npcs == null) {
				this.npcs = new Vector();
			} else {
				this.npcs.removeAllElements();
			}
			for (int i = 0; i < npcs.size(); i++) {
				this.npcs.addElement(npcs.elementAt(i));
			}
		}
	}

	/**
	 * Strings and the Requirements object are shared with the original. Items and npcs go through
	 * the setters, so the copy gets new Vectors holding the same element objects, and a null
	 * Vector stays null.
	 */
	public QuestInfo copy() {
		QuestInfo quest = new QuestInfo();
		quest.setId(this.id);
		quest.setTitle(this.title);
		quest.setLevel(this.level);
		quest.setKind(this.kind);
		quest.setGold(this.gold);
		quest.setExp(this.exp);
		quest.setLimit(this.limit);
		quest.setDuration(this.duration);
		quest.setSortIndex(this.sortIndex);
		quest.setRepeatable(this.repeatable);
		quest.setDescription(this.description);
		quest.setHint(this.hint);
		quest.setRequirements(this.requirements);
		quest.setItems(this.items);
		quest.setNpcs(this.npcs);
		return quest;
	}
}
