/*
 * Checks the rules beneath the menus and play by calling the game's methods directly. One new
 * game, paused so no play frame runs beside it, is shared by every test in the class. Each test
 * begins with empty quests, progress, bag and equipment and a level-1 hero. Other fields such as
 * gold, experience, stage or npcId carry over, which is why tests that change the stage, npcId or
 * shop set them back at the end. Saved data is read back from the emulator's RMS.
 */
package obranor.game;

import static obranor.game.Phone.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, run on a new game in the emulator with the pause menu open, so
 * that no frame of play runs beside them.
 */
public class RulesTest
{
    /**
     * Class names, resolved by Phone.type through the MIDlet's class loader.
     */
    private static final String TASKS = "app.task.TaskRegistry";
    private static final String PROGRESS = "app.task.ProgressTracker";

    /**
     * With the pause menu open no frame of play runs, so moves, level-ups and saves happen only
     * through the tests' calls.
     */
    @BeforeClass
    public static void newGamePaused() throws Exception
    {
        newGame();
        press(SOFT_LEFT);
        assertEquals(true, get(screen(), "pauseOpen"));
    }

    @Before
    public void clearQuestsAndBag() throws Exception
    {
        call(TASKS, "clearRecords");
        call(TASKS, "clearCompleted");
        call(PROGRESS, "clearEntries");
        ((Vector<?>) get(STATE, "bagList")).removeAllElements();
        ((Vector<?>) get(STATE, "equippedItems")).removeAllElements();
        call(hero(), "setLevel", (byte) 1);
    }

    private static Object newCell(int row, int column) throws Exception
    {
        // Cell is loaded through the MIDlet's loader so its type matches the parameters of the
        // game methods it is passed to.
        return type("obranor.board.Cell").getConstructor(int.class, int.class).newInstance(row, column);
    }

    private static Object item(int id, int power, int quality, int... slots) throws Exception
    {
        // createItem gives a new item of the type id; power, quality and the slot array are then
        // set on it.
        Object item = call(STATE, "createItem", id);
        call(item, "setPower", power);
        call(item, "setQuality", (byte) quality);
        call(item, "setSlots", slots);
        return item;
    }

    /** The gold in the saved record: after the level byte and the experience int. */
    private static int savedGold() throws Exception
    {
        // Record 1 of this store holds the save. Its bytes are copied out first, so the store can
        // be closed before they are parsed.
        RecordStore store = RecordStore.openRecordStore("OBRANOR_SMGhost", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        in.readByte();
        in.readInt();
        return in.readInt();
    }

    @Test
    public void levelUpTakesOneLevelPerLimitAndRaisesTheLimit() throws Exception
    {
        set(STATE, "expLimit", 20);
        set(STATE, "experience", 19);
        // 19 is below the limit of 20, so the level stays 1.
        call(STATE, "levelUp");
        assertEquals(1, num(call(hero(), "getLevel")));
        set(STATE, "experience", 45);
        // 45 is over 20, but one call raises just one level, leaving 25, which is under the new
        // limit.
        call(STATE, "levelUp");
        assertEquals(2, num(call(hero(), "getLevel")));
        assertEquals(25, num(get(STATE, "experience")));
        assertEquals(56, num(get(STATE, "expLimit")));                  // 8·2² + 12·2
        // At level 20 the limit becomes 1000000 instead of the formula's 8·400 + 12·20 = 3440.
        call(hero(), "setLevel", (byte) 19);
        set(STATE, "experience", 5000);
        call(STATE, "levelUp");
        assertEquals(20, num(call(hero(), "getLevel")));
        assertEquals(1000000, num(get(STATE, "expLimit")));
    }

    @Test
    public void questsCompleteByKind() throws Exception
    {
        // A quest cannot complete before startTask has accepted it.
        assertEquals(false, call(TASKS, "canComplete", 1));             // not accepted
        call(TASKS, "startTask", 1);
        assertEquals(true, call(TASKS, "canComplete", 1));              // talk: accepted is enough

        call(TASKS, "startTask", 3);
        assertEquals(false, call(TASKS, "canComplete", 3));
        // Quest 3 needs two 32001, and each call here adds one.
        call(PROGRESS, "addProgress", 32001, (byte) 1, (byte) 1);
        assertEquals(false, call(TASKS, "canComplete", 3));             // collect: 1 of 2
        call(PROGRESS, "addProgress", 32001, (byte) 1, (byte) 1);
        assertEquals(true, call(TASKS, "canComplete", 3));

        call(TASKS, "startTask", 2);
        // Quest 2 counts only kills of 23002; a 23001 kill leaves it at 1 of 2.
        call(TASKS, "advanceStep", 23002);
        assertEquals(false, call(TASKS, "canComplete", 2));             // kill: 1 of 2
        call(TASKS, "advanceStep", 23001);
        assertEquals(false, call(TASKS, "canComplete", 2));             // another monster
        call(TASKS, "advanceStep", 23002);
        call(TASKS, "advanceStep", 23002);
        assertEquals(true, call(TASKS, "canComplete", 2));
        // Records keep the order in which quests were started (1, 3, 2), so the kill quest is at
        // index 2. Three kills of 23002 left its counter at the 2 required.
        Object kill = ((Vector<?>) call(TASKS, "getRecords")).elementAt(2);
        assertEquals(2, num(call(((Vector<?>) call(kill, "getNpcs")).elementAt(0), "getLevel")));

        // Completing the collect quest takes its items, so a second try fails.
        assertEquals(true, call(TASKS, "tryCompleteTask", 3));
        assertEquals(0, num(call(PROGRESS, "getProgress", 32001)));      // the items are given up
        assertEquals(false, call(TASKS, "tryCompleteTask", 3));
    }

    @Test
    public void progressPastAHundredAndTwentySevenIsCountedAndTakenOff() throws Exception
    {
        // Two adds of 100 make 200, past the 127 a signed byte holds, so the total is kept wider
        // than the byte it is added from. Taking one off gives 199.
        call(PROGRESS, "addProgress", 32001, (byte) 1, (byte) 100);
        call(PROGRESS, "addProgress", 32001, (byte) 1, (byte) 100);
        assertEquals(200, num(call(PROGRESS, "getProgress", 32001)));
        call(PROGRESS, "reduceProgress", 32001, (byte) 1);
        assertEquals(199, num(call(PROGRESS, "getProgress", 32001)));
    }

    @Test
    public void eachDropIsRolledOnItsOwn() throws Exception
    {
        // 树妖 drops 回气丹 at 40% and 铁剑 at 30%; with one roll for both the sword never came alone.
        boolean swordAlone = false;
        // Up to 100 rolls, stopping at the first that drops the sword alone. pickDropIds may
        // return null when nothing drops.
        for (int i = 0; i < 100 && !swordAlone; i++)
        {
            int[] ids = (int[]) call("app.task.TaskPicker", "pickDropIds", 23001);
            swordAlone = ids != null && ids.length == 1 && ids[0] == 30001;
            Thread.sleep(2);
        }
        assertTrue(swordAlone);
    }

    @Test
    public void copiesOfATemplateMoveOnTheirOwn() throws Exception
    {
        // One human template and one object template; each copy must own its position.
        Object[] templates = { call("obranor.board.TileMap", "getHuman", 23002),
                call("obranor.board.TileMap", "getObject", 24001) };
        for (Object template : templates)
        {
            Object one = call(template, "copy");
            Object two = call(template, "copy");
            int row = cell(template)[0];
            set(call(one, "getPosition"), "x", row + 3);
            assertEquals(row, cell(template)[0]);
            assertEquals(row, cell(two)[0]);
        }
    }

    @Test
    public void movesStopAtTheEdgeAndAtABlockerWhichGetsLinked() throws Exception
    {
        Object grid = call("obranor.board.TileMap", "getGrid");
        Object hero = hero();
        // checkMove returns 1 at the map edge, 0 for a free step and 2 for a blocker, with a 2 by
        // 2 footprint. Facing 4 from column 0, 2 from row 0 and 0 from column 22 all meet the
        // edge.
        assertEquals(1, num(call(grid, "checkMove", hero, (byte) 4, newCell(16, 0), 2, 2, 1)));
        assertEquals(1, num(call(grid, "checkMove", hero, (byte) 2, newCell(0, 5), 2, 2, 1)));
        assertEquals(1, num(call(grid, "checkMove", hero, (byte) 0, newCell(5, 22), 2, 2, 1)));
        assertEquals(0, num(call(grid, "checkMove", hero, (byte) 0, newCell(16, 11), 2, 2, 1)));
        // Moving up from row 1 meets the wall first, giving 2 rather than the edge's 1.
        assertEquals(2, num(call(grid, "checkMove", hero, (byte) 2, newCell(1, 5), 2, 2, 1)));   // wall
        // Two rows above the bottom, the diagonals down meet the wall there, not the edge.
        assertEquals(2, num(call(grid, "checkMove", hero, (byte) 5, newCell(21, 5), 2, 2, 1)));
        assertEquals(2, num(call(grid, "checkMove", hero, (byte) 7, newCell(21, 5), 2, 2, 1)));
        assertEquals(0, num(get(STATE, "npcId")));
        // Moving left from row 16, column 8 meets 师父 (22001), and checkMove records that role in
        // npcId. It is cleared afterwards so later tests start unlinked.
        assertEquals(2, num(call(grid, "checkMove", hero, (byte) 4, newCell(16, 8), 2, 2, 1)));  // 师父
        assertEquals(22001, num(get(STATE, "npcId")));
        set(STATE, "npcId", 0);
    }

    @Test
    public void exitsMatchOnlyInsideTheirBounds() throws Exception
    {
        String lookup = "app.task.TaskLookup";
        // resolveTarget gives the stage an exit leads to, or -1. On stage 0, facing 0 with 22 as
        // the third argument, the fourth must lie from 9 to 17: 8 and 18 fall outside, and 21 as
        // the third misses. Stage 1's way back needs facing 4 and 0, not 1.
        assertEquals(1, num(call(lookup, "resolveTarget", 0, (byte) 0, 22, 9)));
        assertEquals(1, num(call(lookup, "resolveTarget", 0, (byte) 0, 22, 17)));
        assertEquals(-1, num(call(lookup, "resolveTarget", 0, (byte) 0, 22, 8)));
        assertEquals(-1, num(call(lookup, "resolveTarget", 0, (byte) 0, 22, 18)));
        assertEquals(-1, num(call(lookup, "resolveTarget", 0, (byte) 0, 21, 12)));
        assertEquals(-1, num(call(lookup, "resolveTarget", 0, (byte) 4, 0, 12)));   // no way west
        assertEquals(-1, num(call(lookup, "resolveTarget", 0, (byte) 2, 22, 12)));  // other facing
        assertEquals(0, num(call(lookup, "resolveTarget", 1, (byte) 4, 0, 12)));
        assertEquals(-1, num(call(lookup, "resolveTarget", 1, (byte) 4, 1, 12)));
    }

    @Test
    public void arrivingOnStagesFiveAndEightDoesNotSave() throws Exception
    {
        Object data = gameData();
        Object hero = hero();
        set(STATE, "gold", 1);
        // Saving with gold 1 marks the state before the loop, so a stage that skips saving still
        // shows that gold.
        call(STATE, "saveGame");
        // Indexed by the stage arrived on, 5 to 8.
        int[] saved = new int[9];
        for (int stage = 4; stage < 8; stage++)
        {
            set(STATE, "currentStage", stage);
            set(STATE, "gold", 100 + stage);
            // Row 12, column 22 facing 0 is on the east exit, and each move lands on the next
            // stage's entry at row 16, column 2.
            call(hero, "setPosition", newCell(12, 22));
            call(hero, "setFacing", (byte) 0);
            assertEquals(true, call(data, "moveToNextStage"));
            assertEquals(stage + 1, num(get(STATE, "currentStage")));
            assertArrayEquals(new int[] { 16, 2 }, cell(hero));
            saved[stage + 1] = savedGold();
        }
        // Arriving on 5 does not save, so gold 1 stays. Stages 6 and 7 save 105 and 106, the gold
        // set for the stage just left. Stage 8 does not save and keeps 106.
        assertEquals(1, saved[5]);                                        // still the earlier save
        assertEquals(105, saved[6]);
        assertEquals(106, saved[7]);
        assertEquals(106, saved[8]);
        set(STATE, "currentStage", 0);
        call(hero, "setPosition", newCell(12, 21));
        // One column short of the exit, no move happens.
        assertEquals(false, call(data, "moveToNextStage"));               // not at an exit
    }

    @Test
    public void saveAndLoadGiveBackTheSameHeroBagAndQuests() throws Exception
    {
        Object hero = hero();
        call(hero, "setLevel", (byte) 3);
        set(STATE, "experience", 7);
        set(STATE, "gold", 321);
        set(STATE, "potionCount", (byte) 4);
        set(STATE, "foodCount", (byte) 5);
        set(STATE, "currentStage", 2);
        Vector<Object> equipped = (Vector<Object>) get(STATE, "equippedItems");
        // Put straight into the equipped vector; its slots 1, 2 and 3 match the +1 attack, +2
        // defence and +3 life checked after loading.
        equipped.addElement(item(30002, 6, 2, 1, 2, 3, 4));
        Object ring = item(30031, 2, 1, 0, 0, 0, 9);
        call(STATE, "applyItem", ring);
        Object letter = call(STATE, "createItem", 32002);
        call(letter, "setCount", 1);
        call(STATE, "applyItem", letter);
        call(TASKS, "startTask", 2);
        call(TASKS, "advanceStep", 23002);
        call(TASKS, "markCompleted", 1);
        call(STATE, "saveGame");

        // resetGame empties gold and quests, so whatever loadGame restores can only come from the
        // save.
        call(STATE, "resetGame");
        assertEquals(0, num(get(STATE, "gold")));
        assertEquals(0, ((Vector<?>) call(TASKS, "getRecords")).size());
        call(STATE, "loadGame");

        hero = hero();
        assertEquals(3, num(call(hero, "getLevel")));
        // In these sums, level 3 adds 4 attack, 2 defence and 60 life over level 1.
        assertEquals(30 + 4 + 1, num(call(hero, "getAttack")));           // base, level, sword
        assertEquals(10 + 2 + 2, num(call(hero, "getDefence")));
        assertEquals(200 + 60 + 3, num(call(hero, "getMaxHp")));
        assertEquals(7, num(get(STATE, "experience")));
        // The limit is derived again on load: 8·9 + 12·3 = 72 + 36 = 108.
        assertEquals(108, num(get(STATE, "expLimit")));                   // 8·3² + 12·3
        assertEquals(321, num(get(STATE, "gold")));
        assertEquals(4, num(get(STATE, "potionCount")));
        assertEquals(5, num(get(STATE, "foodCount")));
        assertEquals(2, num(get(STATE, "currentStage")));
        Object sword = ((Vector<?>) get(STATE, "equippedItems")).elementAt(0);
        assertEquals(30002, num(call(sword, "getTypeId")));
        assertEquals(6, num(call(sword, "getPower")));
        assertEquals(2, num(call(sword, "getQuality")));
        assertArrayEquals(new int[] { 1, 2, 3, 4 }, (int[]) call(sword, "getSlots"));
        Vector<?> bag = (Vector<?>) get(STATE, "bagList");
        assertEquals(2, bag.size());
        assertEquals(30031, num(call(bag.elementAt(0), "getTypeId")));
        assertArrayEquals(new int[] { 0, 0, 0, 9 }, (int[]) call(bag.elementAt(0), "getSlots"));
        assertEquals(32002, num(call(bag.elementAt(1), "getTypeId")));  // the quest item
        // The quest item comes back both in the bag and as progress 1, and the kill record comes
        // back with one kill.
        assertEquals(1, num(call(PROGRESS, "getProgress", 32002)));
        Object kill = ((Vector<?>) call(TASKS, "getRecords")).elementAt(0);
        assertEquals(2, num(call(kill, "getId")));
        assertEquals(1, num(call(((Vector<?>) call(kill, "getNpcs")).elementAt(0), "getLevel")));
        assertEquals(true, call(TASKS, "isCompleted", 1));
        set(STATE, "currentStage", 0);
    }

    @Test
    public void shopChargesTwiceForEquipmentAndKeepsQuestItems() throws Exception
    {
        // itemSlots is the shop's list. It is emptied here and again at the end because the game
        // is shared.
        Vector<Object> shop = (Vector<Object>) get(STATE, "itemSlots");
        shop.removeAllElements();
        Object potion = call(STATE, "createItem", 31001);
        Object sword = item(30001, 2, 1, 0, 5, 0, 0);
        shop.addElement(potion);
        shop.addElement(sword);
        set(STATE, "gold", 1000);
        set(STATE, "potionCount", (byte) 0);
        // A potion costs its price once, raises potionCount and stays on sale.
        call(STATE, "buyItem", 0);
        assertEquals(1000 - num(call(potion, "getCost")), num(get(STATE, "gold")));
        assertEquals(1, num(get(STATE, "potionCount")));
        assertEquals(2, shop.size());                                      // potions stay on sale
        // Equipment costs twice its price, and the same item object is placed in the bag.
        call(STATE, "buyItem", 1);
        int gold = 1000 - num(call(potion, "getCost")) - 2 * num(call(sword, "getCost"));
        assertEquals(gold, num(get(STATE, "gold")));
        Vector<?> bag = (Vector<?>) get(STATE, "bagList");
        assertSame(sword, bag.elementAt(0));

        ((Vector<Object>) bag).addElement(call(STATE, "createItem", 32001));
        // The quest item at index 1 can be neither sold nor discarded, so bag and gold stay
        // unchanged.
        call(STATE, "sellItem", 1);                                       // a quest item: not sold
        call(STATE, "discardItem", (byte) 1);                              // nor thrown away
        assertEquals(2, bag.size());
        assertEquals(gold, num(get(STATE, "gold")));
        // Selling the sword returns its price once, half of what was paid.
        call(STATE, "sellItem", 0);
        assertEquals(gold + num(call(sword, "getCost")), num(get(STATE, "gold")));
        assertEquals(1, bag.size());
        shop.removeAllElements();
    }
}
