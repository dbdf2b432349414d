/*
 * Holds one menu group as GameDataLoader reads it: a name, an id array and three Vectors of
 * NpcEntry, Stats and Tier records. The Vector setters copy elements into the group's own Vector
 * and ignore null or empty input, while setIds keeps the array it is given.
 */
package app.task.model;

import java.util.Vector;

public class MenuGroup {
	public static final byte ORDER_FIRST = 0;
	public static final byte ORDER_SECOND = 2;
	public static final byte ORDER_THIRD = 4;
	public static final byte ORDER_FOURTH = 6;
	private String name;
	private int[] ids;
	private Vector entries;
	private Vector stats;
	private Vector tiers;

	public String getName() {
		return this.name;
	}

	public Vector getTiers() {
		return this.tiers;
	}

	public Vector getStats() {
		return this.stats;
	}

	public Vector getEntries() {
		return this.entries;
	}

	public int[] getIds() {
		return this.ids;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * A null or empty argument returns early and keeps any earlier tiers, so this cannot clear the
	 * list; otherwise the old contents are replaced. For example, setting two tiers and then an
	 * empty Vector still leaves two. setStats and setEntries follow the same rule.
	 */
	public void setTiers(Vector tiers) {
		if (tiers == null || tiers.isEmpty()) {
			return;
		} else {
			if (this.tiers == null) {
				this.tiers = new Vector();
			} else {
				this.tiers.removeAllElements();
			}
			for (int i = 0; i < tiers.size(); i++) {
				this.tiers.addElement(tiers.elementAt(i));
			}
		}
	}

	public void setStats(Vector stats) {
		if (stats == null || stats.isEmpty()) {
			return;
		} else {
			if (this.stats == null) {
				this.stats = new Vector();
			} else {
				this.stats.removeAllElements();
			}
			for (int i = 0; i < stats.size(); i++) {
				this.stats.addElement(stats.elementAt(i));
			}
		}
	}

	public void setEntries(Vector entries) {
		if (entries == null || entries.isEmpty()) {
			return;
		} else {
			if (this.entries == null) {
				this.entries = new Vector();
			} else {
				this.entries.removeAllElements();
			}
			for (int i = 0; i < entries.size(); i++) {
				this.entries.addElement(entries.elementAt(i));
			}
		}
	}

	public void setIds(int[] ids) {
		this.ids = ids;
	}
}
