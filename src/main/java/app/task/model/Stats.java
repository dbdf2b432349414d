/*
 * Plain holder of six byte attributes; GameDataLoader fills one from each six-byte record of a
 * menu group, in the order strength, agility, intellect, vitality, luck, spirit. The bytes are
 * signed, so each value lies in -128 to 127.
 */
package app.task.model;

public class Stats {
	private byte strength;
	private byte agility;
	private byte intellect;
	private byte vitality;
	private byte luck;
	private byte spirit;

	public void setStrength(byte strength) {
		this.strength = strength;
	}

	public void setAgility(byte agility) {
		this.agility = agility;
	}

	public void setIntellect(byte intellect) {
		this.intellect = intellect;
	}

	public void setVitality(byte vitality) {
		this.vitality = vitality;
	}

	public void setLuck(byte luck) {
		this.luck = luck;
	}

	public void setSpirit(byte spirit) {
		this.spirit = spirit;
	}

	public byte getStrength() {
		return this.strength;
	}

	public byte getAgility() {
		return this.agility;
	}

	public byte getIntellect() {
		return this.intellect;
	}

	public byte getVitality() {
		return this.vitality;
	}

	public byte getLuck() {
		return this.luck;
	}

	public byte getSpirit() {
		return this.spirit;
	}
}
