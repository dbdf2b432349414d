/*
 * Reads a binary game-data stream into static Vector tables for menu groups, tasks, NPCs,
 * catalogue items and quests, and offers lookups over them, next to a fixed list of six category
 * names. loadData must run before the getters and finders return anything. It reads the sections
 * in a fixed order and builds each record through the model setters. Finders scan in table order
 * and return the first match, or null if there is none. Quests come back as copies, while other
 * records are the stored objects themselves.
 */
package app.task;

import app.task.model.MenuGroup;
import app.task.model.NpcEntry;
import app.task.model.QuestInfo;
import app.task.model.Requirements;
import app.task.model.Stats;
import app.task.model.Task;
import app.task.model.Tier;
import app.task.model.TradeItem;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

public class GameDataLoader {
	/**
	 * Filled once by the static block; a name's index in this Vector is the category code used by
	 * getCategoryName and indexOfCategory.
	 */
	private static Vector categoryNames = new Vector();
	private static Vector questList = new Vector();
	private static Vector groupList = new Vector();
	private static Vector taskList = new Vector();
	private static Vector itemList = new Vector();
	private static Vector npcList = new Vector();
	
	static {
		categoryNames.addElement("对话");
		categoryNames.addElement("任务");
		categoryNames.addElement("购买");
		categoryNames.addElement("出售");
		categoryNames.addElement("修理");
		categoryNames.addElement("取消");
	}
	
	/**
	 * Returns the live Vector, so a caller that changes it changes the names every other method
	 * sees.
	 */
	public static Vector getCategoryNames() {
		return categoryNames;
	}
	
	/**
	 * The index must be 0 to 5 while the list holds its six names; elementAt throws
	 * ArrayIndexOutOfBoundsException otherwise.
	 */
	public static String getCategoryName(int index) {
		return (String)categoryNames.elementAt(index);
	}
	
	/**
	 * Returns the position of the first name equal to the argument, case-sensitive, or -1 when
	 * none matches; a null name throws NullPointerException on the first equals call.
	 */
	public static byte indexOfCategory(String name) {
		for (byte i = 0; i < categoryNames.size(); i++) {
			if (name.equals(categoryNames.elementAt(i))) {
				return i;
			}
		}
		return -1;
	}

	public static Vector getQuestList() {
		return questList;
	}

	public static Vector getGroupList() {
		return groupList;
	}

	public static Vector getTaskList() {
		return taskList;
	}

	/**
	 * Scans in load order, so when ids repeat the task loaded first wins; null means no match or
	 * nothing loaded yet.
	 */
	public static Task getTaskById(int id) {
		for (int i = 0; i < taskList.size(); i++) {
			Task task = (Task) taskList.elementAt(i);
			if (task.getId() == id) {
				return task;
			}
		}
		return null;
	}

	public static Vector getItemList() {
		return itemList;
	}

	public static Vector getNpcList() {
		return npcList;
	}

	public static NpcEntry getNpcById(int id) {
		for (int i = 0; i < npcList.size(); i++) {
			NpcEntry npc = (NpcEntry) npcList.elementAt(i);
			if (npc.getId() == id) {
				return npc;
			}
		}
		return null;
	}

	/**
	 * Returns a fresh QuestInfo, so callers can change its fields without touching the table; the
	 * copy gets its own items and npcs Vectors but shares their elements and the Requirements
	 * object.
	 */
	public static QuestInfo getQuestById(int id) {
		for (int i = 0; i < questList.size(); i++) {
			QuestInfo quest = (QuestInfo) questList.elementAt(i);
			if (quest.getId() == id) {
				return quest.copy();
			}
		}
		return null;
	}

	/**
	 * Items are matched on their type id. If type ids repeat, the earliest entry in list
	 * order wins.
	 */
	public static TradeItem getItemById(int id) {
		for (int i = 0; i < itemList.size(); i++) {
			TradeItem item = (TradeItem) itemList.elementAt(i);
			if (item.getTypeId() == id) {
				return item;
			}
		}
		return null;
	}

	private static void addQuest(QuestInfo quest) {
		questList.addElement(quest);
	}

	private static void addGroup(MenuGroup group) {
		groupList.addElement(group);
	}

	private static void addTask(Task task) {
		taskList.addElement(task);
	}

	// Keeps the item list sorted by ascending type id.
	private static void addItem(TradeItem item) {
		// The first item needs no search.
		if (itemList.isEmpty()) {
			itemList.addElement(item);
			return;
		}

		// Inserts before the first entry with a strictly greater type id, so equal type ids
		// keep their load order. For example, adding a 3 to type ids 1,3,5 gives index 2 and
		// 1,3,3,5.
		int index = -1;
		for (int i = 0; i < itemList.size(); i++) {
			TradeItem current = getItemAt(i);
			if (current.getTypeId() > item.getTypeId()) {
				index = i;
				break;
			}
		}

		if (index == -1) {
			itemList.addElement(item);
		} else {
			itemList.insertElementAt(item, index);
		}
	}

	/**
	 * Bounds-checked read that returns null instead of throwing for an index past the end.
	 */
	private static TradeItem getItemAt(int index) {
		if (index >= itemList.size()) {
			return null;
		}
		return (TradeItem) itemList.elementAt(index);
	}

	private static void addNpc(NpcEntry npc) {
		npcList.addElement(npc);
	}

	/**
	 * Reads five count-prefixed sections in fixed order: menu groups, tasks, NPCs, catalogue
	 * items, quests. Ints are four-byte big-endian and strings use DataInputStream's modified
	 * UTF-8 with a two-byte length, so the writer must match field by field or every later field
	 * shifts. Any exception, including EOFException on a short stream, is printed and ends
	 * loading, and records added before it stay in the tables. Each call appends to the same
	 * tables, so loading twice gives every entry twice.
	 */
	public static void loadData(InputStream input) {
		try {
			DataInputStream in = new DataInputStream(input);
			int groupCount = in.readInt();
			
            for (int i = 0; i < groupCount; i++) {
                MenuGroup group = new MenuGroup();
				group.setName(in.readUTF());
				// Entries here carry only id and rank. A count of zero or less reads nothing more
				// and leaves the group's entries null; the same holds for ids, stats and tiers
				// below.
				int tierOwnerCount = in.readInt();
				if (tierOwnerCount > 0) {
					Vector entries = new Vector();
					for (int j = 0; j < tierOwnerCount; j++) {
						NpcEntry entry = new NpcEntry();
						entry.setId(in.readInt());
						entry.setRank(in.readByte());
						entries.addElement(entry);
					}
					group.setEntries(entries);
				}
				int idCount = in.readInt();
				if (idCount > 0) {
					int[] ids = new int[idCount];
					for (int j = 0; j < idCount; j++) {
						ids[j] = in.readInt();
					}
					group.setIds(ids);
				}
				int statCount = in.readInt();
				if (statCount > 0) {
					Vector stats = new Vector();
					for (int j = 0; j < statCount; j++) {
						Stats stat = new Stats();
						// Each stat record is six single bytes, in this order.
						stat.setStrength(in.readByte());
						stat.setAgility(in.readByte());
						stat.setIntellect(in.readByte());
						stat.setVitality(in.readByte());
						stat.setLuck(in.readByte());
						stat.setSpirit(in.readByte());
						stats.addElement(stat);
					}
					group.setStats(stats);
				}
				int tierCount = in.readInt();
				if (tierCount > 0) {
					Vector tiers = new Vector();
					for (int j = 0; j < tierCount; j++) {
						Tier tier = new Tier();
						// Tier bytes come in the order bonus, high, low.
						tier.setBonus(in.readByte());
						tier.setHigh(in.readByte());
						tier.setLow(in.readByte());
						tiers.addElement(tier);
					}
					group.setTiers(tiers);
				}
				addGroup(group);
            }
			
			int taskCount = in.readInt();
            for (int i = 0; i < taskCount; i++) {
                Task task = new Task();
				task.setId(in.readInt());
				task.setName(in.readUTF());
				// Raw bytes are kept as read; a length of zero or less leaves the task's data
				// null.
				int dataLength = in.readInt();
				if (dataLength > 0) {
					byte[] taskData = new byte[dataLength];
					for (int j = 0; j < dataLength; j++) {
						taskData[j] = in.readByte();
					}
					task.setData(taskData);
				}
				addTask(task);
            }
			
			int npcCount = in.readInt();
            for (int i = 0; i < npcCount; i++) {
                NpcEntry npc = new NpcEntry();
				npc.setId(in.readInt());
				npc.setName(in.readUTF());
				// Two separate length-prefixed byte blocks follow the name, then weight and cost
				// as ints.
				int payloadLength = in.readInt();
				if (payloadLength > 0) {
					byte[] payload = new byte[payloadLength];
					for (int j = 0; j < payloadLength; j++) {
						payload[j] = in.readByte();
					}
					npc.setPayload(payload);
				}
				int extraLength = in.readInt();
				if (extraLength > 0) {
					byte[] extra = new byte[extraLength];
					for (int j = 0; j < extraLength; j++) {
						extra[j] = in.readByte();
					}
					npc.setExtra(extra);
				}
				npc.setWeight(in.readInt());
				npc.setCost(in.readInt());
				// Options reuse TradeItem with only type id and bonus set.
				int optionCount = in.readInt();
				if (optionCount > 0) {
					Vector options = new Vector();
					for (int j = 0; j < optionCount; j++) {
						TradeItem option = new TradeItem();
						option.setTypeId(in.readInt());
						option.setBonus(in.readByte());
						options.addElement(option);
					}
					npc.setOptions(options);
				}
				addNpc(npc);
            }
			
			int itemCount = in.readInt();
            for (int i = 0; i < itemCount; i++) {
                TradeItem item = new TradeItem();
				item.setTypeId(in.readInt());
				item.setLabel(in.readUTF());
				// Type decides what follows. TYPE_PAIR reads two nine-byte arrays, 18 bytes in
				// all, TYPE_VALUE reads one int, and any other value reads nothing, so the stream
				// must hold no extra bytes for those types.
				item.setType(in.readByte());
				item.setFlags(in.readByte());
				item.setStage(in.readByte());
				switch (item.getType()) {
					case TradeItem.TYPE_PAIR:
						int length = 9;
						byte[] data = new byte[length];
						for (int j = 0; j < data.length; j++) {
							data[j] = in.readByte();
						}
						item.setData(data);
						byte[] params = new byte[length];
						for (int j = 0; j < params.length; j++) {
							params[j] = in.readByte();
						}
						item.setParams(params);
						break;
					case TradeItem.TYPE_VALUE:
						item.setAmount(in.readInt());
						break;
						
					case TradeItem.TYPE_RESERVED:
					default:
						break;
				}
				// Items end up in type id order, not stream order.
				addItem(item);
            }
			
			int questCount = in.readInt();
            for (int i = 0; i < questCount; i++) {
                QuestInfo quest = new QuestInfo();
				quest.setId(in.readInt());
				quest.setTitle(in.readUTF());
				quest.setGold(in.readInt());
				quest.setExp(in.readInt());
				quest.setLimit(in.readInt());
				quest.setDuration(in.readInt());
				quest.setKind(in.readByte());
				quest.setRepeatable(in.readBoolean());
				quest.setLevel(in.readInt());
				quest.setSortIndex(in.readInt());
				quest.setDescription(in.readUTF());
				quest.setHint(in.readUTF());
				// Each condition is read in full even when addCondition drops it for a zero scale,
				// which keeps the stream position right.
				int requirementItemCount = in.readInt();
				Requirements requirements = new Requirements();
				for (int j = 0; j < requirementItemCount; j++) {
					TradeItem requiredItem = new TradeItem();
					requiredItem.setTypeId(in.readInt());
					requiredItem.setScale(in.readByte());
					requirements.addCondition(requiredItem);
				}
				// The two reward ints come after the conditions and before the kind-specific
				// block.
				requirements.setExpReward(in.readInt());
				requirements.setGoldReward(in.readInt());
				quest.setRequirements(requirements);
				// Only side quests, with item refs of type id and scale, and daily quests, with
				// NPC refs of id and type, have a trailing block, each with its own int count;
				// main and other kinds read nothing more.
				switch (quest.getKind()) {
					case QuestInfo.QUEST_SIDE:
						Vector items = new Vector();
						int itemRefCount = in.readInt();
						for (int j = 0; j < itemRefCount; j++) {
							TradeItem itemRef = new TradeItem();
							itemRef.setTypeId(in.readInt());
							itemRef.setScale(in.readByte());
							items.addElement(itemRef);
						}
						quest.setItems(items);
						break;
						
					case QuestInfo.QUEST_DAILY:
						Vector npcs = new Vector();
						int npcRefCount = in.readInt();
						for (int j = 0; j < npcRefCount; j++) {
							NpcEntry npcRef = new NpcEntry();
							npcRef.setId(in.readInt());
							npcRef.setType(in.readByte());
							npcs.addElement(npcRef);
						}
						quest.setNpcs(npcs);
						break;
						
					case QuestInfo.QUEST_MAIN:
					default:
						break;
				}
				addQuest(quest);
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
