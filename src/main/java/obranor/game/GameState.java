/*
 * Holds the game's shared play state: the hero, experience, gold, potion and food counters, the
 * bag, the equipped items and the shop slots, all in static fields. Each instance also holds the
 * roles and placed items of the current map in hashtables keyed by serial, plus a role list.
 * setupHero places the hero at a stage entry point and registers it. moveToNextStage follows an
 * exit to the next stage and saves. levelUp and equipItem change hero stats from each item's four
 * slot bonuses. saveGame and loadGame write and read one record-store record in a fixed field
 * order. Every method except the constructor first compares one KEY_ field with GuardTable.values
 * at the same index and returns null, 0, false or nothing on a mismatch.
 */
package obranor.game;

import obranor.board.BoardGrid;
import obranor.board.Cell;
import obranor.board.Human;
import obranor.board.TileMap;
import obranor.board.Actor;

import app.task.GameDataLoader;
import app.task.ProgressTracker;
import app.task.TaskLookup;
import app.task.TaskRegistry;
import app.task.model.MenuGroup;
import app.task.model.NpcEntry;
import app.task.model.QuestInfo;
import app.task.model.TradeItem;
import app.task.model.Tier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import unnamed.GuardTable;

/**
 * Static fields carry the hero and inventory across stages, while rolesById, itemsById and roles
 * belong to one instance; clearAll sets those three to null, and most instance methods then fail
 * until a new instance is made.
 */
public class GameState
{
    
    public static final int STARTUP_SCREEN = 0x7aa7;
    public static final int PLAYER_ROLE_ID = 0x5209;
    public static final int EVENT_HIT = 0x59da;
    public static final int EVENT_MOVE = 0x59d9;
    public static final int EVENT_RETREAT = 0x59db;
    public static final int TEXT_WORRY = 0x55f2;
    public static final int TEXT_ENEMY_WARNING = 0x55f3;
    public static final int TEXT_FOOD = 0x55f7;
    public static final int TEXT_DEFEAT = 0x55f4;
    public static final int TEXT_MONEY = 0x55f5;
    public static final int TEXT_GIRL = 0x55f6;
    public static final int TEXT_FIRST_STEP = 0x55f1;
    
    public static String mapNames[];
    /**
     * The static block fills only indexes 0 to 8, so the other twelve entries stay null.
     */
    public static String mapFiles[] = new String[21];

    /**
     * The only kind value this class acts on is 8, the value of KIND_EVENT_A, in applyAreaEffect;
     * the others are only declared here.
     */
    public static final byte KIND_NONE = 3;
    public static final byte KIND_FIGHT = 12;
    public static final byte KIND_MISC = 13;    
    public static final byte KIND_ITEM = 1;
    public static final byte KIND_BOSS = 6;
    public static final byte KIND_TREASURE = 4;
    public static final byte KIND_TRAP = 7;
    public static final byte KIND_EVENT_A = 8;
    public static final byte KIND_EVENT_B = 9;
    public static final byte KIND_ROLE = 2;
    public static final byte KIND_EVENT_C = 10;
    public static final byte KIND_SPECIAL = 5;
    public static final byte KIND_CLEAR = -1;
    public static final byte KIND_SKILL = 11;
    public static final byte KIND_GUARD = 14;
    public static Actor mapItemSource = null;
    public static Vector itemSlots = new Vector();
    public static Actor currentRoleSource = null;
    public static byte currentFlag = -1;
    public static int npcId;

    /**
     * Each guard compares one of these four fields with GuardTable.values at index 14, 15, 16 or
     * 17. They are public and not final, so changing one makes every method guarded by it return
     * its default.
     */
    public static int KEY_14 = 17972;
    public static int KEY_15 = 13729;
    public static int KEY_16 = 48954;
    public static int KEY_17 = 19373;

    private Hashtable rolesById;
    private Hashtable itemsById;
    /**
     * Set only by checkSaveExists and read by hasSave, so it reflects the store as of the last
     * check.
     */
    private static boolean saveExists;
    private Vector roles;
    /**
     * Zero means "not yet seeded"; nextSeed replaces it with a random value on first use.
     */
    private static int seed;
    public static Human hero = null;
    public static Random random = new Random();

    public static int currentStage;
    public static int nextStage;
    
    private static byte currentKind;

    public static int experience = 0;
    /**
     * Starts at 20, which is also what updateExpLimit gives for level 1: 8*1*1 + 12*1 = 20.
     */
    public static int expLimit = 20;
    /**
     * Holds Actor entries. buyItem, applyItem and loadGame add to it, and sellItem, discardItem,
     * useItem, equipItem and removeBagItem take entries out.
     */
    public static Vector bagList = new Vector();
    public static Vector removedItems = new Vector();
    /**
     * Each entry's rank acts as its equipment slot; equipItem keeps at most one entry per rank by
     * swapping the old one back into the bag.
     */
    public static Vector equippedItems = new Vector();
    public static byte itemIndex;
    public static int gold;
    public static byte moveCount;
    public static byte lastKind = -1;
    public static byte potionCount;
    public static byte foodCount;
    public static long playTime;
    public static boolean gameOver;
    public static boolean soundOn;

    public static boolean paused;
    
    public static Cell currentPosition;
    
    /**
     * Gold starts at 1000 here, while resetGame sets it to 0, so a new game after a reset starts
     * with no gold.
     */
    static
    {
        currentPosition = null;
        mapItemSource = null;
        currentKind = -1;
        playTime = 0L;
        gameOver = false;
        soundOn = true;
        currentStage = 0;
        nextStage = 0;
        potionCount = 0;
        foodCount = 0;
        gold = 1000;
        mapNames = null;
        paused = false;
        currentPosition = null;
        mapItemSource = null;
        mapFiles[0] = "/data/01.map";
        mapFiles[1] = "/data/02.map";
        mapFiles[2] = "/data/03.map";
        mapFiles[3] = "/data/04.map";
        mapFiles[4] = "/data/05.map";
        mapFiles[5] = "/data/06.map";
        mapFiles[6] = "/data/07.map";
        mapFiles[7] = "/data/08.map";
        mapFiles[8] = "/data/09.map";
        saveExists = false;
    }
    
    /**
     * Only the per-map tables are built here; hero and inventory state stays in the static fields.
     */
    public GameState()
    {
        rolesById = new Hashtable();
        itemsById = new Hashtable();
        roles = new Vector();
    }

    /**
     * Sets every listed role's level from the NPC entry for the current stage and that role's type
     * id. The level is 1 when no entry exists. The hero is not in the roles list (setHero only
     * puts it in rolesById), so it is never re-levelled here.
     */
    private void syncRoles()
    {
        if(KEY_15 != GuardTable.values[15])
            return;
        for(int k = 0; k < roles.size(); k++)
        {
            Human role = (Human)roles.elementAt(k);
            NpcEntry entry = TaskLookup.findStepById(currentStage, role.getTypeId());
            byte level = 1;
             if(entry != null)
            {
                level = entry.getRank();
            }
            // The same level is also written to the rolesById entry with this serial; addRole puts
            // the same object in both tables.
            role.setLevel(level);
            (getRole(role.getSerial())).setLevel(level);
        }
        
    }

    /**
     * Gives a fixed text for role ids 22001 to 22007 and null for any other id.
     */
    public static String dialogueText(int roleId)
    {
        if(KEY_17 != GuardTable.values[17])
            return null;
        switch(roleId)
        {
        case 22001:
            return "\u8BBA\u529F\u592B\uFF0C\u4F60\u5DF2\u5B66\u4F1A\u8001\u592B\u7684\u771F\u4F20\uFF0C\u8BBA\u4FEE\u884C\uFF0C\u4F60\u8FD8\u6709\u5F88\u957F\u7684\u8DEF\u8981\u8D70\uFF01";

        case 22002:
            return "\u4E0D\u5F97\u4E86\u4E86\uFF0C\u6751\u5B50\u5230\u5904\u90FD\u662F\u5996\u602A\uFF0C\u8FD9\u53EF\u600E\u4E48\u5F97\u4E86\uFF01";

        case 22003:
            return "\u5B98\u5E9C\u7684\u538B\u8FEB\u4E0D\u591F\uFF0C\u5996\u9B54\u9B3C\u602A\u8FD8\u6765\u6B8B\u5BB3\u6211\u4EEC\uFF01";

        case 22004:
            return "\u5927\u96BE\u4E4B\u65F6\uFF0C\u6211\u9999\u8339\u4E0D\u77E5\u8BE5\u5982\u4F55\u4E86\u3002";

        case 22005:
            return "\u545C\u545C\u545C\u2026\u2026\u90A3\u53EF\u662F\u6211\u8F9B\u82E6\u505A\u751F\u610F\u8D5A\u56DE\u6765\u7684\u94B1\u5440\uFF0C\u73B0\u5728\u5168\u6CA1\u4E86\uFF0C\u8FD9\u7FA4\u5996\u602A\u5E72\u8106\u8FDE\u6211\u4E5F\u4E00\u8D77\u5403\u6389\u7B97\u3002";

        case 22006:
            return "\u5C0F\u5973\u5B50\u771F\u662F\u547D\u82E6\u5440\uFF01";

        case 22007:
            return "\u5C0F\u672C\u4E70\u5356\uFF0C\u6982\u4E0D\u8FD8\u4EF7\uFF01";
        }
        return null;
    }

    /**
     * Acts only while currentKind is 8 and no TileMap.focusObject is set. It first calls levelUp,
     * then updates each listed role whose position lies in the inclusive rectangle. For example,
     * with bounds (2,2)-(4,5), a role at x=4, y=5 is updated and one at x=5 is not.
     */
    public void applyAreaEffect(int xMin, int yMin, int xMax, int yMax)
    {
        if(KEY_15 != GuardTable.values[15])
            return;
        switch(currentKind)
        {
        case 8:
            if(TileMap.focusObject != null)
            {
                return;

            }
            levelUp();
            for(int i = 0; i < roles.size(); i++)
            {
                Human monster = (Human)roles.elementAt(i);
                if(monster.getPosition().x >= xMin && monster.getPosition().x <= xMax 
                    && monster.getPosition().y >= yMin && monster.getPosition().y <= yMax)
                {
                    monster.update();
                }
            }
            break;
        }
    }
    
    /**
     * Shop ids 31001 and 31002 only raise potionCount or foodCount and charge the listed cost
     * once. Any other item is charged twice its cost, moved to the bag and removed from the shop,
     * so later slots shift down by one. For example, cost 50 charges 100.
     */
    public static void buyItem(int slot)
    {
        if(KEY_15 != GuardTable.values[15])
            return;
        Actor itemDef = (Actor)itemSlots.elementAt(slot);
        switch(itemDef.getTypeId())
        {
        case 31001: 
            // The cap of 100 keeps the byte counter within range; at 100 the purchase is skipped
            // and no gold is taken.
            if(potionCount < 100)
            {
                potionCount++;
                gold -= itemDef.getCost();
            }
            break;

        case 31002: 
            if(foodCount < 100)
            {
                foodCount++;
                gold -= itemDef.getCost();
            }
            break;

        default:
            gold -= 2 * itemDef.getCost();
            bagList.addElement(itemDef);
            itemSlots.removeElementAt(slot);
            break;
        }
    }
    
    /**
     * For levels below 20 the limit is 8*L*L + 12*L. Level 3 gives 72 + 36 = 108, and level 19
     * gives 2888 + 228 = 3116. From level 20 on, the limit is set to 1000000.
     */
    private static void updateExpLimit()
    {
        if(KEY_14 != GuardTable.values[14])
            return;
        if(hero.getLevel() < 20)
        {
            expLimit = 8 * hero.getLevel() * hero.getLevel() + 12 * hero.getLevel();
        } else
        {
            expLimit = 1000000;
        }
    }

    /**
     * Returns true only when the hero exists, resolveTarget finds a target stage (not -1) for the
     * hero's facing and cell, and that stage has an action entry for the same facing. On success
     * the hero moves to the entry cell, goes idle and becomes part of the new stage.
     */
    public boolean moveToNextStage()
    {
        if(KEY_16 != GuardTable.values[16])
            return false;
        boolean moved;
        if(hero == null)
        {
            return false;
        }
        moved = false;
        
        Cell entry = new Cell();
        Cell heroCell = hero.getPosition();
        int target = TaskLookup.resolveTarget(currentStage, hero.getFacing(), heroCell.y, heroCell.x);
        if(target != -1)
        {
            nextStage = target;
            Tier tier = TaskLookup.findActionEntry(nextStage, hero.getFacing());
            if(tier != null)
            {
                // The entry cell takes y from getHigh and x from getBonus of the Tier found for
                // the target stage and facing.
                entry.y = tier.getHigh();
                entry.x = tier.getBonus();
                syncRoles();
                moved = true;
            }
        }
        if(moved)
        {
            hero.setPosition(entry);
            hero.idle();
            currentStage = nextStage;
            // Entering stage 5 or 8 does not save; entering any other stage writes the save
            // record.
            if(currentStage != 5 && currentStage != 8)
            {
                saveGame();
            }
        }
        return moved;
    }

    /**
     * Does nothing until experience reaches expLimit, and it raises the level by only one per
     * call. For example, at level 1 with 25 experience, the level becomes 2, experience becomes 5
     * and the limit becomes 8*4 + 24 = 56.
     */
    public static void levelUp()
    {
        if(KEY_15 != GuardTable.values[15])
            return;
        if(experience < expLimit)
        {
            return;
        } else
        {
            hero.setLevel((byte)(hero.getLevel() + 1));
            // The equipped bonuses are added to attack and defence again. Hp and magic are set to
            // the old maximum plus the bonus before the maximum is raised by the same bonus, so
            // both end equal to their new maximums.
            for(int i = 0; i < equippedItems.size(); i++)
            {
                Actor bonusItem = (Actor)equippedItems.elementAt(i);
                hero.setAttack(hero.getAttack() + bonusItem.getSlots()[0]);
                hero.setDefence(hero.getDefence() + bonusItem.getSlots()[1]);
                hero.setHp(hero.getMaxHp() + bonusItem.getSlots()[2]);
                hero.setMaxHp(hero.getMaxHp() + bonusItem.getSlots()[2]);
                hero.setMagic(hero.getMaxMagic() + bonusItem.getSlots()[3]);
                hero.setMaxMagic(hero.getMaxMagic() + bonusItem.getSlots()[3]);
            }

            // The surplus carries over, and the limit is recomputed only after the new level is
            // set and saved.
            experience -= expLimit;
            saveGame();
            currentFlag = 6;
            updateExpLimit();
            return;
        }
    }

    /**
     * Opens the store without creating it; a missing store gives null from openStore and counts as
     * no save.
     */
    public static void checkSaveExists()
    {
        if(KEY_15 != GuardTable.values[15])
            return;
        RecordStore store = openStore("OBRANOR_SMGhost", false);
        if(store != null)
        {
            try
            {
                if(store.getNumRecords() > 0)
                {
                    saveExists = true;
                } else
                {
                    saveExists = false;
                }
            }
            catch(RecordStoreNotOpenException e)
            {
                saveExists = false;
            }
            closeStore(store);
        } else
        {
            saveExists = false;
        }

    }

    /**
     * Returns false if closing throws a RecordStoreException or the guard fails, and true
     * otherwise.
     */
    private static boolean closeStore(RecordStore store)
    {
        if(KEY_14 != GuardTable.values[14])
            return false;
        try
        {
            store.closeRecordStore();
        }
        catch(RecordStoreException e)
        {
            return false;
        }
        return true;
    }

    /**
     * Appends the potion and food items, then random items until the shop holds 15 entries.
     * Entries already present are kept, so fewer random items are added.
     */
    public static void spawnItems()
    {
        if(KEY_16 != GuardTable.values[16])
            return;
        Actor potion = createItem(31001);
        Actor food = createItem(31002);
        itemSlots.addElement(potion);
        itemSlots.addElement(food);
        
        // For example, with an empty shop, the two fixed items make the size 2, so 13 random items
        // follow.
        int count = 15 - itemSlots.size();
        for(int j = 0; j < count; j++)
        {
            int level = hero.getLevel();
            // The roll is in 0..99, with 70% of rolls below the hero's level, 10% above it and 20%
            // at it. The shift is 0..2 and the result is clamped to at least 1. For example,
            // level 1 with a 70-range roll and shift 2 gives -1, which is clamped to 1.
            int roll = Math.abs(random.nextInt()) % 100;
            // nextInt() % 3 lies in -2..2, so its absolute value is 0, 1 or 2.
            int shift = Math.abs(random.nextInt() % 3);
            if(roll < 70)
            {
                level -= shift;
            } else
            if(roll < 80)
            {
                level += shift;
            }
            if(level <= 0)
            {
                level = 1;
            }
           
            // randomKind picks one of four type codes, each with a 25% chance, and stageForLevel
            // maps that code and the rolled level to an item id for createItem.
            Actor randomItem = createItem(stageForLevel(level, randomKind()));
            // Power and slot values both derive from the same rolled level, so better-levelled
            // items get larger rolls.
            randomItem.setPower(level);
            randomItem.rollSlots((byte)level);
            itemSlots.addElement(randomItem);
        }

    }

    /**
     * Empties and then nulls the three per-map tables. After this, getRole, addRole, addItem and
     * the other table users throw NullPointerException, except findRoleById, which checks for
     * null.
     */
    public void clearAll()
    {
        if(KEY_15 != GuardTable.values[15])
            return;
        if(rolesById != null)
        {
            rolesById.clear();
        }
        if(itemsById != null)
        {
            itemsById.clear();
        }
        if(roles != null)
        {
            roles.removeAllElements();
        }
        rolesById = null;
        itemsById = null;
        roles = null;
    }

    /**
     * Only entries whose definition has type 2 are consumed. The first bag stack with that id
     * loses amount units and is removed once amount reaches its count.
     */
    public static void useItem(int itemId, int amount)
    {
        if(KEY_15 != GuardTable.values[15])
            return;
        // The type is read from ProgressTracker's entry for the id, not from the bag item. For
        // example, with a stack of count 5, amount 3 leaves 2, and amount 5 or more removes the
        // stack.
        if(ProgressTracker.findEntry(itemId).getType() == 2)
        {
            for(int k = 0; k < bagList.size(); k++)
            {
                Actor item = (Actor)bagList.elementAt(k);
                if(item.getTypeId() == itemId)
                {
                    if(amount >= item.getCount())
                    {
                        bagList.removeElementAt(k);
                    } else
                    {
                        item.setCount(item.getCount() - amount);
                    }
                    return;
                }
            }

        }
    }

    /**
     * Bag entries whose loader definition has type 2 cannot be discarded; any other entry is
     * removed at that index.
     */
    public static void discardItem(byte index)
    {
        if(KEY_14 != GuardTable.values[14])
            return;
        if(GameDataLoader.getItemById(((Actor)bagList.elementAt(index)).getTypeId()).getType() != 2)
        {
            bagList.removeElementAt(index);
        }
    }

    /**
     * Rank -1 marks items that cannot be equipped. Otherwise the item leaves the bag, and an
     * equipped item of the same rank goes back to the bag.
     */
    public static void equipItem(byte index)
    {
        if(KEY_17 != GuardTable.values[17])
            return;
        Actor item = (Actor)bagList.elementAt(index);
        if(item.getRank() == -1)
        {
            return;
        }
        bagList.removeElementAt(index);
        Actor previous = null;
        for(int i = 0; i < equippedItems.size(); i++)
        {
            Actor equipped = (Actor)equippedItems.elementAt(i);
            if(item.getRank() == equipped.getRank())
            {
                equippedItems.removeElement(equipped);
                bagList.addElement(equipped);
                // A copy of the old item's slots is kept for the stat difference below, after the
                // original has been moved to the bag.
                previous = equipped.copy();
                break;
            }
        }

        if(previous != null)
        {
            // Each stat changes by the new bonus minus the old one. For example, attack slot 7
            // replacing 4 gives +3. Hp and magic shift by the difference instead of being refilled
            // to the maximum as in levelUp.
            hero.setAttack(hero.getAttack() + item.getSlots()[0] - previous.getSlots()[0]);
            hero.setDefence(hero.getDefence() + item.getSlots()[1] - previous.getSlots()[1]);
            hero.setHp(hero.getHp() + item.getSlots()[2] - previous.getSlots()[2]);
            hero.setMaxHp(hero.getMaxHp() + item.getSlots()[2] - previous.getSlots()[2]);
            hero.setMagic(hero.getMagic() + item.getSlots()[3] - previous.getSlots()[3]);
            hero.setMaxMagic(hero.getMaxMagic() + item.getSlots()[3] - previous.getSlots()[3]);
        } else
        {
            hero.setAttack(hero.getAttack() + item.getSlots()[0]);
            hero.setDefence(hero.getDefence() + item.getSlots()[1]);
            hero.setHp(hero.getHp() + item.getSlots()[2]);
            hero.setMaxHp(hero.getMaxHp() + item.getSlots()[2]);
            hero.setMagic(hero.getMagic() + item.getSlots()[3]);
            hero.setMaxMagic(hero.getMaxMagic() + item.getSlots()[3]);
        }
        equippedItems.addElement(item);
    }

    public static final byte getCurrentKind()
    {
        if(KEY_17 != GuardTable.values[17])
            return 0;
        return currentKind;
    }
    

    /**
     * Matches on rank, the equipment slot also used by equipItem; returns the first equipped item
     * of that rank or null.
     */
    public static Actor findItemByKind(byte kind)
    {
        if(KEY_16 != GuardTable.values[16])
            return null;
        for(int i = 0; i < equippedItems.size(); i++)
        {
            Actor item = (Actor)equippedItems.elementAt(i);
            if(item.getRank() == kind)
            {
                return item;
            }
        }

        return null;
    }
 
    /**
     * The key is the serial that addItem uses, not the type id.
     */
    public final Actor getItemById(int id)
    {
        if(KEY_16 != GuardTable.values[16])
            return null;
        return (Actor)itemsById.get(new Integer(id));
    }

    /**
     * Returns one fixed string joined from four literals.
     */
    public static String tailText()
    {
        if(KEY_15 != GuardTable.values[15])
            return null;
        return "\u66F4\u591A\u514D\u8D39\u6E38\u620F\u8BF7\u767B\u9646wap.mobilegames.example\u660E\u671D\u5929\u542F\u4E03\u5E74\uFF0C\u5929\u542F\u5E1D\u53BB\u4E16\uFF0C\u5D07\u796F\u5E1D\u7EE7\u4F4D" +
"\u3002因魏忠贤在世时作恶多端，明间积怨成多，打开了鬼界大门，鬼王四大护法相继出现在人间，以" +
"辅佐鬼王复活。相传妖怪横行人间的时候，必有一位斩妖除魔的英雄出现…" +
"…";
    }

    /**
     * Looks up by serial. The hero is also found here once setHero has run.
     */
    public final Human getRole(int serial)
    {
        if(KEY_14 != GuardTable.values[14])
            return null;
        return (Human)rolesById.get(new Integer(serial));
    }

    /**
     * Returns the first role of the given type in the Hashtable's enumeration order, which is not
     * defined when several roles share that type; returns null if none match.
     */
    public final Human findRoleByType(int type)
    {
        if(KEY_15 != GuardTable.values[15])
            return null;
        Enumeration elements = rolesById.elements();
        Human role;
        do
        {
            if(!elements.hasMoreElements())
            {
                return null;
            }
            role = (Human)elements.nextElement();
        } while(role.getTypeId() != type);
        return role;
    }


    /**
     * Builds a fresh Actor from the loader definition. Type 0 uses the definition flags as rank,
     * type 1 uses 10 plus the flags, and any other type gets -1. For example, type 1 with flags 1
     * gives rank 11, which applyItem counts as food.
     */
    public static Actor createItem(int id)
    {
        if(KEY_15 != GuardTable.values[15])
            return null;
        TradeItem tradeItem = GameDataLoader.getItemById(id).copy();
        Actor newItem = new Actor();
        newItem.setTypeId(id);
        newItem.setTitle(tradeItem.getLabel());
        if(tradeItem.getType() == 0)
            newItem.setRank(tradeItem.getFlags());
        else if(tradeItem.getType() == 1)
            newItem.setRank((byte) (10 + tradeItem.getFlags()));
        else
            newItem.setRank((byte) -1);
        return newItem;
    }

    /**
     * Returns an item id, not a stage. The level bands are up to 4, 5 to 8, 9 to 12, 13 to 16 and
     * above 16, and the type code picks the 3000x, 3001x, 3002x or 3003x series. For example,
     * level 10 with code 3 gives 30023. Any other code gives 0.
     */
    public static int stageForLevel(int level, byte typeCode)
    {
        if(KEY_17 != GuardTable.values[17])
            return 0;
        
        switch(typeCode)
        {
        case 2:
            if(level <= 4)
                return 30001;
            if(level <= 8)
                return 30002;
            if(level <= 12)
                return 30003;
            if(level <= 16)
                return 30004;
            return 30005;

        case 0:
            if(level <= 4)
                return 30011;
            if(level <= 8)
                return 30012;
            if(level <= 12)
                return 30013;
            if(level <= 16)
                return 30014;
            return 30015;

        case 3:
            if(level <= 4)
                return 30021;
            if(level <= 8)
                return 30022;
            if(level <= 12)
                return 30023;
            if(level <= 16)
                return 30024;
            return 30025;

        case 5:
            if(level <= 4)
                return 30031;
            if(level <= 8)
                return 30032;
            if(level <= 12)
                return 30033;
            if(level <= 16)
                return 30034;
            return 30035;
        }
        return 0;
    }

    /**
     * nextInt() % 3 keeps its sign, so the offset is -2..2, and the result is clamped to 1..20.
     * For example, level 1 with offset -2 gives -1, which becomes 1.
     */
    public static int randomizeLevel(int level)
    {
        if(KEY_14 != GuardTable.values[14])
            return 0;
        int result = level + random.nextInt() % 3;
        if(result <= 0)
            result = 1;
        else
        if(result > 20)
            result = 20;
        return result;
    }

    /**
     * The roll is 0..99. Values below 25 give code 0, 25 to 49 give 3, 50 to 74 give 2 and 75 to
     * 99 give 5; these are the four codes stageForLevel handles.
     */
    private static byte randomKind()
    {
        if(KEY_16 != GuardTable.values[16])
            return 0;
        int roll = Math.abs(random.nextInt() % 100);
        if(roll < 25)
            return 0;
        if(roll < 50)
            return 3;
        return (byte)(roll >= 75 ? 5 : 2);
    }

    /**
     * Returns the first bag entry with the id, so applyItem adds to the earliest stack only.
     */
    public static Actor findInBag(int id)
    {
        if(KEY_17 != GuardTable.values[17])
            return null;
        Actor item = null;
        for(int i = 0; i < bagList.size(); i++)
        {
            item = (Actor)bagList.elementAt(i);
            if(item.getTypeId() == id)
            {
                return item;
            }
        }

        return null;
    }

    /**
     * The index is a byte, so only positions 0 to 127 can be reached.
     */
    public Human getRoleAt(byte index)
    {
        if(KEY_14 != GuardTable.values[14])
            return null;
        return (Human)roles.elementAt(index);
    }

    /**
     * Matches the type id, not the serial, and returns the first in list order.
     */
    public final Human findRoleById(int id)
    {
        if(KEY_16 != GuardTable.values[16])
            return null;
        if(roles == null)
            return null;
        for(int i = 0; i < roles.size(); i++)
        {
            Human role = (Human)roles.elementAt(i);
            if(role.getTypeId() == id)
                return role;
        }

        return null;
    }

    /**
     * Returns the live list, not a copy, so callers that change it change this state.
     */
    public final Vector getRoles()
    {
        if(KEY_16 != GuardTable.values[16])
            return null;
        return roles;
    }

    public final int roleCount()
    {
        if(KEY_17 != GuardTable.values[17])
            return 0;
        return roles.size();
    }
    
    /**
     * Seeds once with a random non-zero value, then counts upward, skipping 0 on wrap-around. For
     * example, a seed of -1 becomes 0 and then 1, so the result is never 0.
     */
    public static final int nextSeed()
    {
        if(KEY_15 != GuardTable.values[15])
            return 0;
        for(; seed == 0; seed = random.nextInt());
        seed++;
        if(seed == 0)
            seed++;
        return seed;
    }

    public static Human getHero()
    {
        if(KEY_17 != GuardTable.values[17])
            return null;
        return hero;
    }
    
 

    public static boolean hasItem(int id)
    {
        if(KEY_15 != GuardTable.values[15])
            return false;
        for(int i = 0; i < bagList.size(); i++)
        {
            if(((Actor)bagList.elementAt(i)).getTypeId() == id)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports the flag from the last checkSaveExists call and does not open the store itself.
     */
    public static boolean hasSave()
    {
        if(KEY_14 != GuardTable.values[14])
            return false;
        return saveExists;
    }

    /**
     * A new hero is copied from template 21001 with full hp. Stage 0 always starts at (16, 11)
     * facing up. Other stages try entry points facing down, up, right and left, and the first one
     * found sets both cell and facing. An existing hero first tries its own facing, then the same
     * fallback order.
     */
    public void setupHero()
    {
        if(KEY_14 != GuardTable.values[14])
            return;
        if(hero == null)
        {
            hero = TileMap.getHuman(21001).copy();
            hero.setHp(hero.getMaxHp());
            hero.setFacing(Human.FACE_DOWN);
            // This cell remains only when no stage entry is found in a stage other than 0.
            hero.setPosition(new Cell(TileMap.getGrid().getRows() - hero.getHeight(), 11));
            hero.resetState();
            Tier point;
            if(currentStage == 0)
            {
                hero.setPosition(new Cell(16, 11));
                hero.setFacing(Human.FACE_UP);
            }
            else
            //从其他关卡进入
            if((point = TaskLookup.findActionEntry(currentStage, Human.FACE_DOWN)) != null)
            {
                hero.setPosition(new Cell(point.getBonus(), point.getHigh()));
                hero.setFacing(Human.FACE_DOWN);
            } else
            if((point = TaskLookup.findActionEntry(currentStage, Human.FACE_UP)) != null)
            {
                hero.setPosition(new Cell(point.getBonus(), point.getHigh()));
                hero.setFacing(Human.FACE_UP);
            } else
            if((point = TaskLookup.findActionEntry(currentStage, Human.FACE_RIGHT)) != null)
            {
                hero.setPosition(new Cell(point.getBonus(), point.getHigh()));
                hero.setFacing(Human.FACE_RIGHT);
            } else
            if((point = TaskLookup.findActionEntry(currentStage, Human.FACE_LEFT)) != null)
            {
                hero.setPosition(new Cell(point.getBonus(), point.getHigh()));
                hero.setFacing(Human.FACE_LEFT);
            }
        } else
        {
            Tier point;
            if((point = TaskLookup.findActionEntry(currentStage, hero.getFacing())) != null)
            {
                hero.setPosition(new Cell(point.getBonus(), point.getHigh()));
                hero.setFacing(hero.getFacing());
            } else
            //从其他地方进入
            if((point = TaskLookup.findActionEntry(currentStage, Human.FACE_DOWN)) != null)
            {
                hero.setPosition(new Cell(point.getBonus(), point.getHigh()));
                hero.setFacing(Human.FACE_DOWN);
            } else
            if((point = TaskLookup.findActionEntry(currentStage, Human.FACE_UP)) != null)
            {
                hero.setPosition(new Cell(point.getBonus(), point.getHigh()));
                hero.setFacing(Human.FACE_UP);
            } else
            if((point = TaskLookup.findActionEntry(currentStage, Human.FACE_RIGHT)) != null)
            {
                hero.setPosition(new Cell(point.getBonus(), point.getHigh()));
                hero.setFacing(Human.FACE_RIGHT);
            } else
            if((point = TaskLookup.findActionEntry(currentStage, Human.FACE_LEFT)) != null)
            {
                hero.setPosition(new Cell(point.getBonus(), point.getHigh()));
                hero.setFacing(Human.FACE_LEFT);
            }
        }

        //将人物加入到对应的地图上
        setHero(hero);
        // Levels are synced after the hero is registered, so the map's roles match the stage in
        // currentStage.
        syncRoles();
    }

    /**
     * mapNames is sized from the group list and filled in list order, so index i is the name of
     * group i.
     */
    public static void loadTexts()
    {
        if(KEY_14 != GuardTable.values[14])
            return;
        mapNames = new String[GameDataLoader.getGroupList().size()];
        for(int i = 0; i < GameDataLoader.getGroupList().size(); i++)
        {
            MenuGroup group = (MenuGroup)GameDataLoader.getGroupList().elementAt(i);
            mapNames[i] = group.getName();
        }

    }
    /**
     * Looks up the object template by code and returns without change if none exists. The placed
     * object is a copy, so each placement gets its own position, offsets and registration.
     */
    public void placeObject(BoardGrid cellGrid, int entityCode, Cell location, int alignX,int alignY)
    {
        if(KEY_14 != GuardTable.values[14])
            return;
        Actor template = TileMap.getObject(entityCode);
        if(template == null)
        {
            return;
        }
        
        // Every cell of the height × width footprint is checked before anything is written. One
        // refusal leaves the grid untouched and registers nothing.
        for(int i = 0; i < template.getHeight(); i++)
        {
            for(int j = 0; j < template.getWidth(); j++)
            {
                // Row i is added to location.x and column j to location.y. handleCell is asked
                // about each footprint cell with its layer 0 value.
                int value = TileMap.getGrid().cellValue(BoardGrid.KIND_EMPTY, location.x + i, location.y + j, 0);
                if(!TileMap.getGrid().handleCell(template, value, location.x + i, location.y + j))
                {
                    return;
                }
            }

        }
        Actor placed = template.copy();
        placed.setState("stand");
        placed.setPosition(location);
        placed.setOffsetX(alignX);
        placed.setOffsetY(alignY);
        // Layer 0 gets the type id over the whole footprint, and the last argument differs per
        // layer: -1 here, 2 and the serial for the next two.
        cellGrid.fillRegion(BoardGrid.KIND_EMPTY, location.x, location.y, 0, placed.getTypeId(), placed.getHeight(), placed.getWidth(), -1);
        
        // Layer 1 holds 2 for items and layer 2 holds the serial used as the itemsById key.
        // placeRole writes 1 and the serial instead, so the two layers tell what occupies a cell
        // and how to look it up.
        cellGrid.fillRegion(BoardGrid.KIND_EMPTY, location.x, location.y, 1, 2, placed.getHeight(), placed.getWidth(), 2);
        cellGrid.fillRegion(BoardGrid.KIND_EMPTY, location.x, location.y, 2, placed.getSerial(), placed.getHeight(), placed.getWidth(), placed.getSerial());
        addItem(placed);
    }

    /**
     * Same placement as placeObject, but the given object itself is positioned and registered,
     * not a copy.
     */
    public void placeItem(BoardGrid cellGrid, Actor item, Cell location, int alignX,int alignY)
    {
        if(KEY_17 != GuardTable.values[17])
            return;
        if(item == null)
        {
            return;
        }
        for(int i = 0; i < item.getHeight(); i++)
        {
            for(int j = 0; j < item.getWidth(); j++)
            {
                int value = TileMap.getGrid().cellValue(BoardGrid.KIND_EMPTY, location.x + i, location.y + j, 0);
                if(!TileMap.getGrid().handleCell(item, value, location.x + i, location.y + j))
                {
                    return;
                }
            }

        }
        item.setState("stand");
        item.setPosition(location);
        item.setOffsetX(alignX);
        item.setOffsetY(alignY);
        cellGrid.fillRegion(BoardGrid.KIND_EMPTY, location.x, location.y, 0, item.getTypeId(), item.getHeight(), item.getWidth(), -1);
        
        cellGrid.fillRegion(BoardGrid.KIND_EMPTY, location.x, location.y, 1, 2, item.getHeight(), item.getWidth(), 2);
        cellGrid.fillRegion(BoardGrid.KIND_EMPTY, location.x, location.y, 2, item.getSerial(), item.getHeight(), item.getWidth(), item.getSerial());
        addItem(item);
    }

    /**
     * Unlike placeObject, this writes the three layers without checking cells and without
     * registering the role; registration is left to addRole.
     */
    public void placeRole(BoardGrid cellGrid, Human entity, Cell location)
    {
        if(KEY_16 != GuardTable.values[16])
            return;
        cellGrid.fillRegion(BoardGrid.KIND_EMPTY, location.x, location.y, 0, entity.getTypeId(), entity.getHeight(), entity.getWidth(), -1);
        cellGrid.fillRegion(BoardGrid.KIND_EMPTY, location.x, location.y, 1, 1, entity.getHeight(), entity.getWidth(), 1);
        cellGrid.fillRegion(BoardGrid.KIND_EMPTY, location.x, location.y, 2, entity.getSerial(), entity.getHeight(), entity.getWidth(), entity.getSerial());
    }

    /**
     * Always uses the "chopat" script with both numeric arguments 0.
     */
    public static void heroAttack()
    {
        if(KEY_16 != GuardTable.values[16])
            return;
        hero.performAttack("chopat", 0, 0);
    }

    public static void castHeroSkill(String script)
    {
        if(KEY_16 != GuardTable.values[16])
            return;
        // The "taiyi" script is ignored here; every other name is passed to performAttack.
        if(!script.equals("taiyi"))
        {
             hero.performAttack(script, 0, 0);
        }
       
    }

    public static void idleHero()
    {
        if(KEY_15 != GuardTable.values[15])
            return;
        if(hero != null)
        {
            hero.idle();
        }
    }

    /**
     * The result comes straight from tryWalk; there is no null check, so hero must be set.
     */
    public static boolean walkHero(byte direction)
    {
        if(KEY_16 != GuardTable.values[16])
            return false;
        return hero.tryWalk(direction);
    }

    /**
     * Every RecordStoreException subtype is swallowed and null is returned; callers treat null as
     * no store.
     */
    private static RecordStore openStore(String name, boolean create)
    {
        if(KEY_16 != GuardTable.values[16])
            return null;
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(name, create);
        }
        catch(RecordStoreFullException e)
        {
        }
        catch(RecordStoreNotFoundException e)
        {
        }
        catch(RecordStoreException e)
        {
        }
        return store;
    }

    
    /**
     * Items are keyed by serial. A second item with the same value replaces the first, and
     * removeItem must be given an item with the same key.
     */
    public void addItem(Actor entity)
    {
        if(KEY_14 != GuardTable.values[14])
            return;
        // Links the item back to this instance before it is stored, so items know which state owns
        // them.
        entity.setGame(this);
        itemsById.put(new Integer(entity.getSerial()), entity);
    }

    /**
     * Rank -1 entries stack by adding their count to an existing bag entry with the same id.
     * A new stack is added only when the definition's type is 2, but progress is recorded in
     * both cases. Ranks 10 and 11 only bump the potion and food counters. Ranks 0, 2, 3 and 5 go
     * to bagList, and any other rank is dropped.
     */
    public static void applyItem(Actor entry)
    {
        if(KEY_14 != GuardTable.values[14])
            return;
        Actor stack;
        switch(entry.getRank())
        {
        case -1: 
            stack = findInBag(entry.getTypeId());
            if(stack != null)
            {
                // Stacking adds the incoming count to the existing entry; the incoming object
                // itself is not kept.
                stack.setCount(stack.getCount() + entry.getCount());
            } else
            if(GameDataLoader.getItemById(entry.getTypeId()).getType() == 2)
            {
                bagList.addElement(entry);
            }
            // The count is narrowed to a byte for the tracker, so counts above 127 wrap.
            ProgressTracker.addProgress(entry.getTypeId(), (byte)1, (byte)entry.getCount());
            break;

        case 10: 
            potionCount++;
            break;

        case 11: 
            foodCount++;
            break;

        case 0:
        case 2:
        case 3:
        case 5:
            bagList.addElement(entry);
            break;
        }
    }

    /**
     * Adds the role to both the serial map and the ordered list, so list-based methods like
     * syncRoles and roleCount see it.
     */
    public final void addRole(Human role)
    {
        if(KEY_14 != GuardTable.values[14])
            return;
        role.setWorld(this);
        rolesById.put(new Integer(role.getSerial()), role);
        roles.addElement(role);
    }

    /**
     * Only the serial map gets the hero, so it is found by getRole but skipped by the role-list
     * loops.
     */
    public void setHero(Human role)
    {
        if(KEY_15 != GuardTable.values[15])
            return;
        hero = role;
        hero.setWorld(this);
        rolesById.put(new Integer(hero.getSerial()), hero);
    }

    /**
     * The store is opened with create set to true, and record 1 is read in the order saveGame
     * writes it. If the record is missing or any read fails, the exception is printed, and fields
     * already read keep their new values.
     */
    public static void loadGame()
    {
        if(KEY_14 != GuardTable.values[14])
            return;
        
        RecordStore store = openStore("OBRANOR_SMGhost", true);
        try
        {
            byte[] buffer = store.getRecord(1);
            closeStore(store);
            DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(buffer));
           
            hero = TileMap.getHuman(21001).copy();
            hero.setLevel(dataInput.readByte());
            experience = dataInput.readInt();
            gold = dataInput.readInt();
            potionCount = dataInput.readByte();
            foodCount = dataInput.readByte();
            currentStage = dataInput.readInt();
            int itemCount = dataInput.readInt();
            for(int i = 0; i < itemCount; i++)
            {
                // Equipped bonuses are added to the fresh template's stats. Hp and magic are set
                // to the old maximum plus the bonus, so they end full. equippedItems is appended
                // to, not cleared.
                Actor newItem = createItem(dataInput.readInt()).copy();
                newItem.setQuality(dataInput.readByte());
                newItem.setPower(dataInput.readInt());
                int[] attributes = new int[4];
                for(int j = 0; j < attributes.length; j++)
                {
                    attributes[j] = dataInput.readInt();
                }
                newItem.setSlots(attributes);
                hero.setAttack(hero.getAttack() + newItem.getSlots()[0]);
                hero.setDefence(hero.getDefence() + newItem.getSlots()[1]);
                hero.setHp(hero.getMaxHp() + newItem.getSlots()[2]);
                hero.setMaxHp(hero.getMaxHp() + newItem.getSlots()[2]);
                hero.setMagic(hero.getMaxMagic() + newItem.getSlots()[3]);
                hero.setMaxMagic(hero.getMaxMagic() + newItem.getSlots()[3]);
                equippedItems.addElement(newItem);
            }

            int bagCount = dataInput.readInt();
            for(int k = 0; k < bagCount; k++)
            {
                Actor bagItem = createItem(dataInput.readInt());
                bagItem.setQuality(dataInput.readByte());
                bagItem.setPower(dataInput.readInt());
                bagItem.setCount(dataInput.readInt());
                int[] attributes = new int[4];
                for(int l = 0; l < attributes.length; l++)
                {
                    attributes[l] = dataInput.readInt();
                }
                bagItem.setSlots(attributes);
                // Bag entries go through applyItem, so rank -1 entries stack and record progress,
                // and unsupported ranks are dropped.
                applyItem(bagItem);
            }

            int questCount = dataInput.readInt();
            for(int m = 0; m < questCount; m++)
            {
                QuestInfo questRecord = GameDataLoader.getQuestById(dataInput.readInt());
                int npcCount = dataInput.readInt();
                for(int n = 0; n < npcCount; n++)
                {
                    // Saved NPC values overwrite the quest's existing NPC entries by position, so
                    // the saved count must not exceed that list's size.
                    NpcEntry npcInfo = (NpcEntry)questRecord.getNpcs().elementAt(n);
                    npcInfo.setId(dataInput.readInt());
                    npcInfo.setLevel(dataInput.readByte());
                }

                TaskRegistry.addRecord(questRecord);
            }

            int completedCount = dataInput.readInt();
            for(int o = 0; o < completedCount; o++)
            {
                int questId = dataInput.readInt();
                TaskRegistry.markCompleted(questId);
            }

            // The limit is rebuilt from the loaded level because expLimit is not stored.
            updateExpLimit();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        
        
    }

    public final void consumeItems(int id)
    {
        if(KEY_14 != GuardTable.values[14])
            return;
        // Each registered item with the given type id gets queueAttacks and is then unregistered
        // by serial.
        Enumeration enumeration = itemsById.elements();
        while(enumeration.hasMoreElements())
        {
            Actor item = (Actor)enumeration.nextElement();
            if(item.getTypeId() == id)
            {
                item.queueAttacks();
                removeItem(item);
            }
        }
    }

    public final void removeItem(Actor entity)
    {
        if(KEY_15 != GuardTable.values[15])
            return;
        itemsById.remove(new Integer(entity.getSerial()));
    }
        
    /**
     * Removes every role of the type from both tables and calls markOccupied on each. It returns
     * the position of the last one removed in enumeration order, or null if none matched.
     */
    public Cell removeRoles(int type)
    {
        if(KEY_16 != GuardTable.values[16])
            return null;
        Cell position = null;
        Enumeration rolesEnumeration = rolesById.elements();
        while(rolesEnumeration.hasMoreElements())
        {
            Human role = (Human)rolesEnumeration.nextElement();
            if(role.getTypeId() == type)
            {
                position = role.getPosition();
                role.markOccupied();
                rolesById.remove(new Integer(role.getSerial()));
                roles.removeElement(role);
            }
        }
        return position;
    }

    /**
     * Table removal always happens; markOccupied runs only when clearCells is true.
     */
    public void removeRole(Human role, boolean clearCells)
    {
        if(KEY_16 != GuardTable.values[16])
            return;
        rolesById.remove(new Integer(role.getSerial()));
        roles.removeElement(role);
        if(clearCells)
            role.markOccupied();
    }

    /**
     * Sets the static state to a new-game baseline and clears quest, progress and inventory lists.
     * The per-map tables, currentKind and paused are left as they are, and the hero is set to null
     * for setupHero to rebuild.
     */
    public static void resetGame()
    {
        if(KEY_14 != GuardTable.values[14])
            return;
        experience = 0;
        gold = 0;
        currentStage = 0;
        playTime = 0L;
        moveCount = 0;
        expLimit = 20;
        potionCount = 0;
        foodCount = 0;
        gameOver = false;
        soundOn = true;
        currentPosition = null;
        mapItemSource = null;
        hero = null;
        if(bagList != null)
            bagList.removeAllElements();
        if(equippedItems != null)
            equippedItems.removeAllElements();
        if(ProgressTracker.getEntries() != null)
            ProgressTracker.getEntries().removeAllElements();
        ProgressTracker.clearEntries();
        TaskRegistry.clearRecords();
        TaskRegistry.clearCompleted();
        removedItems.removeAllElements();
    }

    /**
     * Writes the whole save as one record. The order is: level byte, experience, gold, potion and
     * food bytes, stage, and the equipped list (id, quality byte, power, each slot). Then come the
     * bag list (id, quality byte, power, count, slots), each quest with its NPC ids and level
     * bytes, and the completed quest ids. loadGame reads the same order field by field, so any
     * change must be made in both.
     */
    public static void saveGame()
    {
        if(KEY_16 != GuardTable.values[16])
            return;
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        try
        {
            int i;
            // The hero must be set; its level is the first byte of the record.
            dataOut.writeByte(hero.getLevel());
            dataOut.writeInt(experience);
            dataOut.writeInt(gold);
            dataOut.writeByte(potionCount);
            dataOut.writeByte(foodCount);
            dataOut.writeInt(currentStage);
            dataOut.writeInt(equippedItems.size());
            for(i = 0; i < equippedItems.size(); i++)
            {
                Actor item = (Actor)equippedItems.elementAt(i);
                dataOut.writeInt(item.getTypeId());
                dataOut.writeByte(item.getQuality());
                dataOut.writeInt(item.getPower());
                for(int j = 0; j < item.getSlots().length; j++)
                {
                    dataOut.writeInt(item.getSlots()[j]);
                }
            }

            dataOut.writeInt(bagList.size());
            for(i = 0; i < bagList.size(); i++)
            {
                Actor entry = (Actor)bagList.elementAt(i);
                dataOut.writeInt(entry.getTypeId());
                dataOut.writeByte(entry.getQuality());
                dataOut.writeInt(entry.getPower());
                dataOut.writeInt(entry.getCount());
                for(int k = 0; k < entry.getSlots().length; k++)
                {
                    dataOut.writeInt(entry.getSlots()[k]);
                }
            }
       
            dataOut.writeInt(TaskRegistry.getRecords().size());
            for(i = 0; i < TaskRegistry.getRecords().size(); i++)
            {
                QuestInfo record = (QuestInfo)TaskRegistry.getRecords().elementAt(i);
                dataOut.writeInt(record.getId());
                // A quest with no NPC list is written with a count of 0, which loadGame reads as
                // nothing to restore.
                if(record.getNpcs() != null)
                {
                    dataOut.writeInt(record.getNpcs().size());
                    for(int k = 0; k < record.getNpcs().size(); k++)
                    {
                        NpcEntry info = (NpcEntry)record.getNpcs().elementAt(k);
                        dataOut.writeInt(info.getId());
                        dataOut.writeByte(info.getLevel());
                    }

                } else
                {
                    dataOut.writeInt(0);
                }
            }

            dataOut.writeInt(TaskRegistry.getCompletedIds().size());
            for(i = 0; i < TaskRegistry.getCompletedIds().size(); i++)
            {
                dataOut.writeInt(((Integer)TaskRegistry.getCompletedIds().elementAt(i)).intValue());
            }

            byte[] buffer = byteOut.toByteArray();
            RecordStore store = openStore("OBRANOR_SMGhost", true);
            try
            {
                // The save is always one record: record 1 is overwritten when any record exists,
                // and otherwise the first addRecord in a store gets id 1, the id loadGame reads.
                if(store.getNumRecords() > 0)
                {
                    store.setRecord(1, buffer, 0, buffer.length);
                } else
                {
                    store.addRecord(buffer, 0, buffer.length);
                }
            }
            finally
            {
                closeStore(store);
            }
            store = null;
            buffer = null;
            byteOut = null;
            dataOut.close();
            dataOut = null;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    
    }

    /**
     * Selling pays the listed cost, half of what buyItem charges for the same item. Rank -1
     * entries cannot be sold.
     */
    public static void sellItem(int slot)
    {
        if(KEY_17 != GuardTable.values[17])
            return;
        Actor item = (Actor)bagList.elementAt(slot);
        if(item.getRank() == -1)
        {
            return;
        } else
        {
            // Gold rises by the item's cost, and the entry is removed from the bag, shifting later
            // entries down.
            gold += item.getCost();
            bagList.removeElementAt(slot);
            return;
        }
    }
    
    public static final void setCurrentKind(byte kind)
    {
        if(KEY_15 != GuardTable.values[15])
            return;
        // Sets the value that applyAreaEffect checks and getCurrentKind returns.
        currentKind = kind;
    }

    /**
     * Removes the bag entry at the index without the type check that discardItem makes.
     */
    public static void removeBagItem(byte k)
    {
        if(KEY_16 != GuardTable.values[16])
            return;
        bagList.removeElementAt(k);
    }
    
}
