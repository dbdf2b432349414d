/*
 * Holds two shared lists: ids of completed tasks and active quest records. Quests enter through
 * startTask or addRecord and advance through advanceStep for NPC steps or through ProgressTracker
 * for items. They leave through tryCompleteTask, which checks canComplete, records the id,
 * consumes the required items and drops the record. isCompleted, hasRecord, isKnown and
 * isStillNeeded answer questions from these lists for TaskFilter and TaskPicker.
 */
package app.task;

import app.task.model.NpcEntry;
import app.task.model.QuestInfo;
import app.task.model.Requirements;
import app.task.model.TradeItem;

import java.util.Vector;

public class TaskRegistry {

    /**
     * Holds Integer ids; markCompleted and tryCompleteTask append without checking for duplicates.
     */
    private static Vector completedIds = new Vector();
    /**
     * Holds QuestInfo objects; startTask resets the NPC levels on the object it gets from
     * getQuestById before storing it here.
     */
    private static Vector records = new Vector();

    public static void clearCompleted() {
        completedIds.removeAllElements();
    }

    public static void clearRecords() {
        records.removeAllElements();
    }

    public static Vector getCompletedIds() {
        return completedIds;
    }

    public static Vector getRecords() {
        return records;
    }

    // Marks the task done, consumes its required items and drops the active record.
    public static boolean tryCompleteTask(int taskId) {
        // canComplete has already found the record, so findRecord below returns non-null. The id
        // is recorded before the items are consumed and the record is removed.
        if (canComplete(taskId)) {
            completedIds.addElement(new Integer(taskId));
            QuestInfo record = findRecord(taskId);
            if (record.getItems() != null) {
                for (int i = 0; i < record.getItems().size(); i++) {
                    TradeItem tradeItem = (TradeItem) record.getItems().elementAt(i);
                    // Each required scale is subtracted from collected progress; reduceProgress
                    // touches only the first tracked entry for that item.
                    ProgressTracker.reduceProgress(tradeItem.getTypeId(), tradeItem.getScale());
                }
            }
            removeRecord(taskId);
            return true;
        }
        return false;
    }

    public static void markCompleted(int taskId) {
        completedIds.addElement(new Integer(taskId));
    }

    public static void startTask(int taskId) {
        QuestInfo quest = GameDataLoader.getQuestById(taskId);
        // Only kind 2 needs setup: every NPC entry's level is reset to 0, so advanceStep counts up
        // from the start.
        switch (quest.getKind()) {
            default:
                break;
            case 2:
                if (quest.getNpcs() != null) {
                    for (int i = 0; i < quest.getNpcs().size(); i++) {
                        ((NpcEntry) quest.getNpcs().elementAt(i)).setLevel((byte) 0);
                    }
                    break;
                } else {
                    break;
                }
        }
        records.addElement(quest);
    }

    public static void addRecord(QuestInfo questInfo) {
        records.addElement(questInfo);
    }

    /**
     * Ids of 0 or below count as done, so a quest whose level is 0 is unlocked from the start in
     * findPendingRecords.
     */
    public static boolean isCompleted(int taskId) {
        if (taskId <= 0) {
            return true;
        }
        for (int i = 0; i < completedIds.size(); i++) {
            if (((Integer) completedIds.elementAt(i)).intValue() == taskId) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasRecord(int taskId) {
        if (taskId <= 0) {
            return true;
        }
        return findRecord(taskId) != null;
    }

    /**
     * Kind 0 completes once it is active. Kind 1 needs each required item's getProgress total to
     * reach its scale, and kind 2 needs each NPC entry's level to reach its type. Other kinds
     * never complete, and a null list counts as met. Example: scale 5 with progress 3 gives false.
     */
    public static boolean canComplete(int taskId) {
        QuestInfo quest = findRecord(taskId);
        if (quest == null) {
            return false;
        }
        switch (quest.getKind()) {
            case 0:
                return true;
            case 1:
                if (quest.getItems() != null) {
                    for (int i = 0; i < quest.getItems().size(); i++) {
                        TradeItem tradeItem = (TradeItem) quest.getItems().elementAt(i);
                        if (ProgressTracker.getProgress(tradeItem.getTypeId()) < tradeItem.getScale()) {
                            return false;
                        }
                    }
                    break;
                }
                break;
            case 2:
                if (quest.getNpcs() != null) {
                    for (int i = 0; i < quest.getNpcs().size(); i++) {
                        NpcEntry npcEntry = (NpcEntry) quest.getNpcs().elementAt(i);
                        if (npcEntry.getLevel() < npcEntry.getType()) {
                            return false;
                        }
                    }
                    break;
                }
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Removes only the first record with the id.
     */
    public static void removeRecord(int taskId) {
        for (int i = 0; i < records.size(); i++) {
            if (((QuestInfo) records.elementAt(i)).getId() == taskId) {
                records.removeElementAt(i);
                return;
            }
        }
    }

    // Raises the level of every matching NPC entry in active records, capped at its type.
    public static void advanceStep(int npcId) {
        // Every active record is scanned, so one NPC can advance several quests at once. Example:
        // level 2 with type 3 becomes 3; at level 3 it stays at 3.
        for (int i = 0; i < records.size(); i++) {
            QuestInfo quest = (QuestInfo) records.elementAt(i);
            if (quest.getNpcs() != null) {
                for (int j = 0; j < quest.getNpcs().size(); j++) {
                    NpcEntry npcEntry = (NpcEntry) quest.getNpcs().elementAt(j);
                    if (npcEntry.getId() == npcId) {
                        byte level = (byte) (npcEntry.getLevel() + 1);
                        if (level <= npcEntry.getType()) {
                            npcEntry.setLevel(level);
                        } else {
                            npcEntry.setLevel(npcEntry.getType());
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlike isCompleted, ids of 0 or below get no special case here.
     */
    public static boolean isKnown(int taskId) {
        for (int i = 0; i < completedIds.size(); i++) {
            if (((Integer) completedIds.elementAt(i)).intValue() == taskId) {
                return true;
            }
        }
        for (int i = 0; i < records.size(); i++) {
            if (((QuestInfo) records.elementAt(i)).getId() == taskId) {
                return true;
            }
        }
        return false;
    }

    public static Requirements getRequirements(int taskId) {
        // Reads from the catalogue rather than the active records, so it also works for quests
        // that have not been started.
        return GameDataLoader.getQuestById(taskId).getRequirements();
    }

    // True when active records still need more of the item than has been collected.
    public static boolean isStillNeeded(int itemId) {
        // Example: active records needing 3 and 4 of an item give a total of 7. Progress 6 returns
        // true and progress 7 returns false. When no active record needs the item, the result is
        // false.
        int total = 0;
        for (int i = 0; i < records.size(); i++) {
            QuestInfo quest = (QuestInfo) records.elementAt(i);
            if (quest.getItems() != null) {
                for (int j = 0; j < quest.getItems().size(); j++) {
                    TradeItem tradeItem = (TradeItem) quest.getItems().elementAt(j);
                    if (tradeItem.getTypeId() == itemId) {
                        total += tradeItem.getScale();
                    }
                }
            }
        }
        if (total == 0) {
            return false;
        }
        return total > ProgressTracker.getProgress(itemId);
    }

    /**
     * Returns the first active record with the id, or null.
     */
    private static QuestInfo findRecord(int taskId) {
        for (int i = 0; i < records.size(); i++) {
            QuestInfo questInfo = (QuestInfo) records.elementAt(i);
            if (questInfo.getId() == taskId) {
                return questInfo;
            }
        }
        return null;
    }
}
