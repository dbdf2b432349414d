/*
 * Holds a task's id, name and raw data bytes as GameDataLoader reads them; data stays null when
 * the stream gives a length of zero or less, and setData keeps the array it is given.
 */
package app.task.model;

public class Task {
	public static final byte KIND_TALK = 0;
	public static final byte KIND_COLLECT = 1;
	public static final byte KIND_KILL = 2;
	public static final byte KIND_DELIVER = 3;
	public static final byte KIND_ESCORT = 4;
	public static final byte KIND_EXPLORE = 5;
	private int id;
	private String name;
	private byte[] data;

	public int getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	public byte[] getData() {
		return this.data;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
