/*
 * Works out which category bytes a task offers, using the task's own data and the shared quest
 * list. buildActionBytes asks findPendingRecords and findRecordsByStatus whether any quests relate
 * to the task id. It then adds or removes two categories found by name, sorts the result and
 * returns it as a byte array. findAllRecords merges both quest searches. All state is read from
 * GameDataLoader and TaskRegistry.
 */
package app.task;

import app.task.model.QuestInfo;
import app.task.model.Task;

import java.util.Vector;

public class TaskFilter {

    /**
     * Builds the sorted category list for a task: the "task" entry is dropped when no
     * quests are available and added when some are; a "cancel" entry is appended
     * unless it would be the only one.
     */
    public static byte[] buildActionBytes(int id) {
        // Null is returned both for an unknown task id and when the final list ends up empty.
        Task task = GameDataLoader.getTaskById(id);
        if (task == null) {
            return null;
        }
        // -1 means the named category is absent from the task's data; if a name matches more than
        // once, the last matching byte is kept.
        byte taskCategory = -1;
        byte cancelCategory = -1;
        Vector vector = new Vector();
        if (task.getData() != null) {
            for (int i = 0; i < task.getData().length; i++) {
                byte category = task.getData()[i];
                if ("\u4efb\u52a1".equals(GameDataLoader.getCategoryName(category))) {
                    taskCategory = category;
                }
                if ("\u53d6\u6d88".equals(GameDataLoader.getCategoryName(category))) {
                    cancelCategory = category;
                }
                vector.addElement(new Byte(category));
            }
        }
        // With no related quests, only the first occurrence of the first named category is
        // removed. With related quests and that category absent from the data, the loader's index
        // for the name is appended, unless that lookup also gives -1.
        if (findPendingRecords(id).isEmpty() && findRecordsByStatus(id).isEmpty()) {
            if (!vector.isEmpty() && taskCategory != -1) {
                for (int i = 0; i < vector.size(); i++) {
                    if (((Byte) vector.elementAt(i)).byteValue() == taskCategory) {
                        vector.removeElementAt(i);
                        break;
                    }
                }
            }
        } else if (taskCategory == -1) {
            byte defaultTask = GameDataLoader.indexOfCategory("\u4efb\u52a1");
            if (defaultTask != -1) {
                vector.addElement(new Byte(defaultTask));
            }
        }
        // A single remaining entry here can only be the second named category, so the list is
        // cleared. Example: data [3], where 3 carries that name and no quests relate, ends empty
        // and the method returns null.
        if (vector.size() == 1 && cancelCategory != -1) {
            vector.removeAllElements();
        } else if (vector.size() > 0 && cancelCategory == -1) {
            byte defaultCancel = GameDataLoader.indexOfCategory("\u53d6\u6d88");
            if (defaultCancel != -1) {
                vector.addElement(new Byte(defaultCancel));
            }
        }
        if (!vector.isEmpty()) {
            sortBytes(vector);
            byte[] result = new byte[vector.size()];
            for (int i = 0; i < vector.size(); i++) {
                result[i] = ((Byte) vector.elementAt(i)).byteValue();
            }
            vector.removeAllElements();
            return result;
        }
        return null;
    }

    /**
     * Keeps quests whose limit equals the id, that are neither completed nor active, and whose
     * level is a completed task id; a level of 0 or below always passes, because isCompleted
     * treats it as done.
     */
    public static Vector findPendingRecords(int id) {
        Vector vector = new Vector();
        for (int i = 0; i < GameDataLoader.getQuestList().size(); i++) {
            QuestInfo questInfo = (QuestInfo) GameDataLoader.getQuestList().elementAt(i);
            if (questInfo.getLimit() == id && !TaskRegistry.isKnown(questInfo.getId()) && TaskRegistry.isCompleted(questInfo.getLevel())) {
                vector.addElement(questInfo);
            }
        }
        return vector;
    }

    /**
     * Matches on duration rather than limit and keeps only quests that are currently active
     * records.
     */
    public static Vector findRecordsByStatus(int id) {
        Vector vector = new Vector();
        for (int i = 0; i < GameDataLoader.getQuestList().size(); i++) {
            QuestInfo questInfo = (QuestInfo) GameDataLoader.getQuestList().elementAt(i);
            if (questInfo.getDuration() == id && TaskRegistry.hasRecord(questInfo.getId())) {
                vector.addElement(questInfo);
            }
        }
        return vector;
    }

    /**
     * Active quests come first, followed by pending ones; the pending entries are appended to the
     * fresh Vector built by findRecordsByStatus.
     */
    public static Vector findAllRecords(int id) {
        Vector byStatus = findRecordsByStatus(id);
        Vector pending = findPendingRecords(id);
        for (int i = 0; i < pending.size(); i++) {
            byStatus.addElement(pending.elementAt(i));
        }
        return byStatus;
    }

    // Sorts the Byte elements in ascending order, in place.
    private static void sortBytes(Vector v) {
        // For each slot, current holds the smallest value seen so far, and each smaller later
        // value is swapped into the slot. Example: [5, 2, 1] becomes [1, 5, 2] after the first
        // slot, then [1, 2, 5]. The comparison is signed, so negative bytes sort first.
        for (int i = 0; i < v.size(); i++) {
            byte current = ((Byte) v.elementAt(i)).byteValue();
            for (int j = i + 1; j < v.size(); j++) {
                byte other = ((Byte) v.elementAt(j)).byteValue();
                if (current > other) {
                    v.setElementAt(new Byte(other), i);
                    v.setElementAt(new Byte(current), j);
                    current = other;
                }
            }
        }
    }
}
