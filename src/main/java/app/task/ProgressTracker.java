/*
 * Keeps one shared static list of collected item entries. Each entry is a catalogue item copy that
 * carries a stage and a scale. addProgress appends a new entry or tops up an existing one,
 * reduceProgress subtracts from an entry or removes it, and getProgress totals the scales for an
 * item id.
 */
package app.task;

import app.task.model.TradeItem;

import java.util.Vector;

public class ProgressTracker {

    /**
     * Shared by every caller, and getEntries hands out this same Vector, so any change made
     * through it also changes the totals computed here.
     */
    private static Vector entries = new Vector();

    public static void clearEntries() {
        entries.removeAllElements();
    }

    public static Vector getEntries() {
        return entries;
    }

    public static int getProgress(int itemId) {
        int total = 0;
        // Sums all entries for the item, since type-0 items get a separate entry on each add.
        // Scales are read unsigned, as addProgress stores them.
        for (int i = 0; i < entries.size(); i++) {
            TradeItem tradeItem = (TradeItem) entries.elementAt(i);
            if (tradeItem.getTypeId() == itemId) {
                total += tradeItem.getScale() & 0xff;
            }
        }
        return total;
    }

    public static void addProgress(int itemId, byte stage, byte scale) {
        TradeItem item = findEntry(itemId);
        // A new entry is made when none exists for the id, or when the first entry found has type
        // 0. Type-0 items therefore gain one entry per call, while other types keep a single entry
        // that grows.
        if (item == null || item.getType() == 0) {
            TradeItem copy = GameDataLoader.getItemById(itemId).copy();
            copy.setStage(stage);
            copy.setScale(scale);
            entries.addElement(copy);
            return;
        }
        int sum = item.getScale() + scale;
        // A total above 255 is stored as -1, which getProgress reads back as 255 once it is
        // masked.
        if (sum > 255) {
            item.setScale((byte) -1);
        } else {
            item.setScale((byte) sum);
        }
    }

    /**
     * Returns the first entry with this type id or null; for type-0 items, later entries with the
     * same id are not reached here.
     */
    public static TradeItem findEntry(int itemId) {
        for (int i = 0; i < entries.size(); i++) {
            TradeItem tradeItem = (TradeItem) entries.elementAt(i);
            if (tradeItem.getTypeId() == itemId) {
                return tradeItem;
            }
        }
        return null;
    }

    public static void reduceProgress(int itemId, byte amount) {
        TradeItem item = findEntry(itemId);
        // Both sides are compared unsigned. If the amount covers the first matching entry's scale,
        // the whole entry is removed; otherwise that entry's scale is reduced by the amount.
        if ((amount & 0xff) >= (item.getScale() & 0xff)) {
            entries.removeElement(item);
        } else {
            item.setScale((byte) (item.getScale() - amount));
        }
    }
}
