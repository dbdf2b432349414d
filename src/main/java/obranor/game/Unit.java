package obranor.game;

/**
 * A plain holder for three values. The setters accept any int, including negatives, without
 * checks.
 */
public class Unit
{
	private int health;
	private int attack;
	private int defense;
	/**
	 * @return Returns the health.
	 */
	public int getHealth() {
		return health;
	}
	/**
	 * @param health The health to set.
	 */
	public void setHealth(int health) {
		this.health = health;
	}
	/**
	 * @return Returns the attack.
	 */
	public int getAttack() {
		return attack;
	}
	/**
	 * @return Returns the defense.
	 */
	public int getDefense() {
		return defense;
	}
	/**
	 * @param attack The attack to set.
	 */
	public void setAttack(int attack) {
		this.attack = attack;
	}
	/**
	 * @param defense The defense to set.
	 */
	public void setDefense(int defense) {
		this.defense = defense;
	}
}
