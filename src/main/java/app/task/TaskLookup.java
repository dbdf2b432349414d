/*
 * Looks up per-group data in GameDataLoader's group list by index: step entries by id, condition
 * entries keyed by facing, and action entries keyed by a low value. resolveTarget pairs
 * findConditionEntry with a bounds check on a column and row to produce a target value.
 */
package app.task;

import app.task.model.MenuGroup;
import app.task.model.NpcEntry;
import app.task.model.Stats;
import app.task.model.Tier;

import java.util.Vector;

public class TaskLookup {

    /**
     * groupIndex is not range-checked here, unlike the other lookups, so an index outside the
     * group list makes Vector.elementAt throw. The first entry with a matching id wins.
     */
    public static NpcEntry findStepById(int groupIndex, int stepId) {
        Vector entries = ((MenuGroup) GameDataLoader.getGroupList().elementAt(groupIndex)).getEntries();
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        for (int i = 0; i < entries.size(); i++) {
            NpcEntry npcEntry = (NpcEntry) entries.elementAt(i);
            if (npcEntry.getId() == stepId) {
                return npcEntry;
            }
        }
        return null;
    }

    // Returns the exit's target stage when the cell lies in its range for the given facing, else -1.
    public static int resolveTarget(int groupIndex, byte facing, int column, int row) {
        byte result = -1;
        Stats exit = findConditionEntry(groupIndex, facing);
        if (exit == null) {
            return result;
        }
        // All bounds are inclusive. Facings other than 0, 2, 4 and 6 give -1. Example for 0: with
        // agility 3, vitality 2 and luck 5, column 4 with row 5 match, but row 6 does not.
        switch (facing) {
            case 0:
                if (column >= exit.getAgility() && row >= exit.getVitality() && row <= exit.getLuck()) {
                    result = exit.getSpirit();
                    break;
                }
                break;
            // Here row has only an upper bound and column must lie in agility..intellect.
            case 2:
                // Example for facing 2: with agility 3, intellect 8 and vitality 5, column 8 with
                // row 0 matches, but column 9 does not.
                if (row <= exit.getVitality() && column >= exit.getAgility() && column <= exit.getIntellect()) {
                    result = exit.getSpirit();
                    break;
                }
                break;
            case 4:
                // Mirror of case 0: column has only an upper bound.
                if (column <= exit.getAgility() && row >= exit.getVitality() && row <= exit.getLuck()) {
                    result = exit.getSpirit();
                    break;
                }
                break;
            case 6:
                // Mirror of case 2, with row bounded only from below. Example: with vitality 5,
                // row 5 matches but row 4 does not.
                if (row >= exit.getVitality() && column >= exit.getAgility() && column <= exit.getIntellect()) {
                    result = exit.getSpirit();
                    break;
                }
                break;
        }
        return result;
    }

    /**
     * The facing is matched against each entry's strength field, and the first match wins. Null is
     * returned for an out-of-range index or for an absent or empty list.
     */
    private static Stats findConditionEntry(int groupIndex, byte strength) {
        if (groupIndex < 0 || groupIndex >= GameDataLoader.getGroupList().size()) {
            return null;
        }
        MenuGroup menuGroup = (MenuGroup) GameDataLoader.getGroupList().elementAt(groupIndex);
        if (menuGroup.getStats() == null || menuGroup.getStats().isEmpty()) {
            return null;
        }
        for (int i = 0; i < menuGroup.getStats().size(); i++) {
            Stats stats = (Stats) menuGroup.getStats().elementAt(i);
            if (stats.getStrength() == strength) {
                return stats;
            }
        }
        return null;
    }

    /**
     * Same search as findConditionEntry, but over the group's tiers, matching on the low value;
     * the first match wins.
     */
    public static Tier findActionEntry(int groupIndex, byte low) {
        if (groupIndex < 0 || groupIndex >= GameDataLoader.getGroupList().size()) {
            return null;
        }
        MenuGroup menuGroup = (MenuGroup) GameDataLoader.getGroupList().elementAt(groupIndex);
        if (menuGroup.getTiers() == null || menuGroup.getTiers().isEmpty()) {
            return null;
        }
        for (int i = 0; i < menuGroup.getTiers().size(); i++) {
            Tier tier = (Tier) menuGroup.getTiers().elementAt(i);
            if (tier.getLow() == low) {
                return tier;
            }
        }
        return null;
    }
}
