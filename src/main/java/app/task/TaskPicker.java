/*
 * Rolls random drops from an NPC's option list. Each option gets its own roll, which is compared
 * with its bonus. The option's catalogue type adds further rules: types 0 and 1 allow at most one
 * pick per type, type 2 also needs TaskRegistry.isStillNeeded, and other types are never picked.
 * Picked options come back as type ids, in list order.
 */
package app.task;

import app.task.model.NpcEntry;
import app.task.model.TradeItem;

import java.util.Random;
import java.util.Vector;

public class TaskPicker {

    /**
     * Returns the type ids of the chosen options. Null when the NPC is unknown, has no options,
     * or nothing was chosen.
     */
    public static int[] pickDropIds(int id) {
        NpcEntry npc = GameDataLoader.getNpcById(id);
        if (npc == null) {
            return null;
        }
        if (npc.getOptions() == null || npc.getOptions().isEmpty()) {
            return null;
        }
        Vector picked = new Vector();
        // Seeded from the clock, so two calls within the same millisecond produce identical rolls.
        Random random = new Random(System.currentTimeMillis());
        for (int i = 0; i < npc.getOptions().size(); i++) {
            // percentage roll compared against the option's bonus, one roll per option
            int roll = Math.abs(random.nextInt() % 100);
            TradeItem tradeItem = (TradeItem) npc.getOptions().elementAt(i);
            byte type = GameDataLoader.getItemById(tradeItem.getTypeId()).getType();
            switch (type) {
                case 0:
                case 1:
                    // Once any option of this type has been picked, later options of the same type
                    // are skipped even when their roll succeeds.
                    if (roll < tradeItem.getBonus() && !containsType(picked, type)) {
                        picked.addElement(tradeItem);
                        continue;
                    } else {
                        break;
                    }
                case 2:
                    if (roll < tradeItem.getBonus() && TaskRegistry.isStillNeeded(tradeItem.getTypeId())) {
                        picked.addElement(tradeItem);
                        break;
                    } else {
                        break;
                    }
            }
        }
        if (picked.isEmpty()) {
            return null;
        }
        int[] ids = new int[picked.size()];
        for (int i = 0; i < picked.size(); i++) {
            ids[i] = ((TradeItem) picked.elementAt(i)).getTypeId();
        }
        return ids;
    }

    /**
     * Compares the catalogue types of already picked options, looked up again by type id, not the
     * options' own ids.
     */
    private static boolean containsType(Vector picked, byte type) {
        for (int i = 0; i < picked.size(); i++) {
            if (GameDataLoader.getItemById(((TradeItem) picked.elementAt(i)).getTypeId()).getType() == type) {
                return true;
            }
        }
        return false;
    }
}
