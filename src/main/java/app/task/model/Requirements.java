/*
 * Collects a quest's required TradeItem conditions along with experience and gold rewards;
 * GameDataLoader adds the conditions one at a time and sets the rewards after them.
 */
package app.task.model;

import java.util.Vector;

public class Requirements {
	private int expReward;
	private int goldReward;
	private Vector conditions;

	public int getExpReward() {
		return this.expReward;
	}

	public Vector getConditions() {
		return this.conditions;
	}

	public int getGoldReward() {
		return this.goldReward;
	}

	public void setExpReward(int expReward) {
		this.expReward = expReward;
	}

	/**
	 * Skips null and any condition whose scale is zero, so conditions holds only nonzero scales
	 * and stays null if none was added.
	 */
	public void addCondition(TradeItem condition) {
		if (condition == null || condition.getScale() == 0) {
			return;
		} else {
			if (this.conditions == null) {
				this.conditions = new Vector();
			}
			this.conditions.addElement(condition);
		}
	}
	
	public void setConditions(Vector conditions) {
		if (conditions == null || conditions.isEmpty()) {
			return;
		} else {
			if (this.conditions == null) {
				this.conditions = new Vector();
			} else {
				this.conditions.removeAllElements();
			}
			for (int i = 0; i < conditions.size(); i++) {
				this.conditions.addElement(conditions.elementAt(i));
			}
		}
	}

	public void setGoldReward(int goldReward) {
		this.goldReward = goldReward;
	}
}
