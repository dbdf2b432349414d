/*
 * Drives the game through simulated key presses and reads or sets its state by class and member
 * name, checking villager menus, quest acceptance and hand-in, kill and collect progress, the shop
 * and the status menu. Each test starts with newGame() and walks the hero from the start tile to a
 * villager, so every step relies on the map layout and on the exact order of presses before it.
 * The helpers below share the game state object STATE, reading the current villager, the bag and
 * the quest views from it.
 */
package obranor.game;

import static obranor.game.Phone.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** The jobs in the village: villagers' menus, quests, the shop and the status menu. */
public class VillageJobsTest
{
    /**
     * Class name passed to call() for the quest registry checks: hasRecord, isCompleted,
     * canComplete, getRecords and startTask.
     */
    private static final String TASKS = "app.task.TaskRegistry";

    /**
     * The tests see 2 on an accept view, 1 on a hand-in or quest log view and 0 once the details
     * are closed.
     */
    private static int questKind() throws Exception
    {
        return num(get("obranor.game.GameScreen", "questMode"));
    }

    /** Moves the villager menu's cursor to the row and selects it. */
    private static void choose(int row) throws Exception
    {
        // The loop has no bound, so row must be a row the menu's cursor can reach by pressing
        // DOWN.
        while (num(get(screen(), "selectedIndex")) != row)
        {
            press(DOWN);
        }
        press(SELECT);
    }

    /** The id of the quest that the quest views show: row questIndex of the villager's list. */
    private static int shownQuest() throws Exception
    {
        // The villager's quests come from the current npcId, so this only works while a villager's
        // quest view is open and npcId is not yet reset to 0.
        Vector<?> list = (Vector<?>) call("app.task.TaskFilter", "findAllRecords", num(get(STATE, "npcId")));
        return num(call(list.elementAt(num(get("obranor.game.GameScreen", "questIndex"))), "getId"));
    }

    private static Vector<?> bag() throws Exception
    {
        return (Vector<?>) get(STATE, "bagList");
    }

    /**
     * The power is set and then also passed, cast to byte, to rollSlots; the item is returned so
     * tests can compare it with assertSame or read its slots.
     */
    private static Object bagItem(int id, int power) throws Exception
    {
        Object item = call(STATE, "createItem", id);
        call(item, "setPower", power);
        call(item, "rollSlots", (byte) power);
        call(STATE, "applyItem", item);
        return item;
    }

    @Test
    public void walkingIntoAVillagerOpensItsMenuAndTalkShowsItsLine() throws Exception
    {
        newGame();
        // walk returns the hero's tile after the move; the master stands next to the start, at 16,
        // 8.
        assertArrayEquals(new int[] { 16, 8 }, walk(LEFT));
        assertEquals(5, loadPhase());
        assertEquals(22001, num(get(STATE, "npcId")));
        byte[] actions = (byte[]) call("app.task.TaskFilter", "buildActionBytes", 22001);
        assertArrayEquals(new byte[] { 0, 1, 5 }, actions);              // 对话, 任务, 取消
        press(SELECT);
        assertEquals(2, loadPhase());
        assertEquals("师父", call(call("app.task.GameDataLoader", "getTaskById", 22001), "getName"));
        // More than 2000 pixels of this colour in the frame is taken as proof that the dialogue
        // panel is drawn.
        assertTrue(count(frame(), 0xDCE8E8) > 2000);                      // the dialogue panel
        press(SELECT);
        assertEquals(3, loadPhase());
        // Closing the dialogue resets npcId to 0, which is why walking into the master again
        // reopens the menu.
        assertEquals(0, num(get(STATE, "npcId")));
        walk(LEFT);
        choose(2);                                                       // 取消
        assertEquals(3, loadPhase());
        assertEquals(8, kind());
    }

    @Test
    public void talkAndDeliveryQuestsAreAcceptedAndHandedInForRewards() throws Exception
    {
        newGame();
        walk(LEFT);                                                      // 师父
        choose(1);
        assertEquals(14, kind());
        press(SELECT);
        assertEquals(2, questKind());                                    // 接：拜见村民
        press(SELECT);
        assertEquals(true, call(TASKS, "hasRecord", 1));
        assertEquals(8, kind());

        assertArrayEquals(new int[] { 14, 8 }, walk(UP));                // 村民
        choose(1);
        press(SELECT);                                                   // 交：拜见村民
        assertEquals(1, questKind());
        press(SELECT);
        // Gold goes from 50 here to 80 after the letter, so the second reward adds 30.
        assertEquals(50, num(get(STATE, "gold")));
        assertEquals(1, shownQuest());                                   // the reward view's quest
        press(SELECT);
        assertEquals(true, call(TASKS, "isCompleted", 1));
        assertEquals(8, kind());

        walk(UP);
        choose(1);
        pressAll(DOWN, SELECT, SELECT);                                  // 接：送信
        assertEquals(0, num(get(STATE, "lastKind")));                    // the letter is handed out
        press(SOFT_LEFT);
        assertEquals(true, call(TASKS, "hasRecord", 4));
        // Quest 4's progress counter for item 32002 reads 1 while the letter is carried, and falls
        // back to 0 when the letter leaves the bag on hand-in.
        assertEquals(1, num(call("app.task.ProgressTracker", "getProgress", 32002)));
        assertEquals(1, bag().size());                                   // the letter is in the bag

        assertArrayEquals(new int[] { 16, 8 }, walk(DOWN));
        walk(LEFT);                                                      // back to 师父
        choose(1);
        press(SELECT);                                                   // 交：送信
        assertEquals(1, questKind());
        press(SELECT);
        assertEquals(80, num(get(STATE, "gold")));
        assertEquals(4, shownQuest());
        press(SELECT);
        assertEquals(true, call(TASKS, "isCompleted", 4));
        assertEquals(0, num(call("app.task.ProgressTracker", "getProgress", 32002)));
        assertEquals(0, bag().size());
    }

    @Test
    public void killAndCollectQuestsCountProgress() throws Exception
    {
        newGame();
        walk(LEFT);
        choose(1);
        pressAll(DOWN, SELECT, SELECT);                                  // 接：除狼妖
        walk(UP);
        choose(1);
        pressAll(SELECT, SELECT);                                        // 接：收集妖丹
        assertEquals(true, call(TASKS, "hasRecord", 2));
        assertEquals(true, call(TASKS, "hasRecord", 3));
        walk(RIGHT);
        waitForPlay();
        Object monster = approachMonster();
        killForLoot(monster);
        press(SOFT_LEFT);
        // Only one of two cores has dropped, so neither quest can be completed yet.
        assertEquals(1, num(call("app.task.ProgressTracker", "getProgress", 32001)));   // 妖丹 1/2
        Object kill = ((Vector<?>) call(TASKS, "getRecords")).elementAt(0);
        assertEquals(2, num(call(kill, "getId")));
        assertEquals(1, num(call(((Vector<?>) call(kill, "getNpcs")).elementAt(0), "getLevel")));
        assertEquals(false, call(TASKS, "canComplete", 2));
        assertEquals(false, call(TASKS, "canComplete", 3));
    }

    @Test
    public void theShopSellsAndBuysAndRefusesWithoutGoldOrRoom() throws Exception
    {
        newGame();
        assertArrayEquals(new int[] { 18, 11 }, walk(DOWN));            // 掌柜
        choose(1);                                                       // 购买
        assertEquals(13, kind());
        // The shop lists 15 items.
        assertEquals(15, ((Vector<?>) get(STATE, "itemSlots")).size());
        pressAll(SELECT, DOWN, SELECT);
        assertEquals(3, num(get(STATE, "currentFlag")));                 // 金币不够
        press(SOFT_RIGHT);
        assertEquals(13, kind());

        pressAll(DOWN, DOWN, SELECT, SELECT);                            // 查看 the third item
        assertEquals(true, get(screen(), "itemViewOpen"));
        int[] slots = (int[]) call(((Vector<?>) get(STATE, "itemSlots")).elementAt(2), "getSlots");
        int[] pixels = frame();
        // Screen rows of the four stats, in the order of the item's slots array; the frame is 128
        // pixels wide, so a pixel sits at y * 128 + x.
        int[] rows = { 95, 111, 63, 79 };                                // 攻击, 防御, 生命, 真气
        for (int slot = 0; slot < 4; slot++)
        {
            int signs = 0;                                               // red + or blue -, smoothed
            for (int y = rows[slot] - 4; y < rows[slot] + 12; y++)
            {
                for (int x = 80; x < 128; x++)
                {
                    int p = pixels[y * 128 + x], red = p >> 16, blue = p & 0xFF;
                    // A pixel counts when green is below 0x60 and one of red or blue is above 0xC0
                    // while the other is below 0x60; for example 0xE02020 gives red 0xE0, green
                    // 0x20 and blue 0x20, so it counts.
                    signs += (p >> 8 & 0xFF) < 0x60 && Math.max(red, blue) > 0xC0 && Math.min(red, blue) < 0x60 ? 1 : 0;
                }
            }
            // A sign is expected beside a stat exactly when that slot is non-zero.
            assertEquals("slot " + slot, slots[slot] != 0, signs > 0);
        }
        pressAll(SELECT, UP, SELECT, UP, UP);                            // back to the first item

        set(STATE, "gold", 5000);
        pressAll(SELECT, DOWN, SELECT, SELECT);                          // a life potion
        assertEquals(1, num(get(STATE, "potionCount")));
        // A life potion costs 40 gold.
        assertEquals(5000 - 40, num(get(STATE, "gold")));

        // Fifteen bag items make the next purchase fail with flag 2.
        for (int i = 0; i < 15; i++)
        {
            bagItem(30011, 1);
        }
        pressAll(DOWN, DOWN, SELECT, DOWN, SELECT);
        assertEquals(2, num(get(STATE, "currentFlag")));                 // 背包空间已满
        press(SOFT_RIGHT);
        bag().removeAllElements();
        Object item = ((Vector<?>) get(STATE, "itemSlots")).elementAt(2);
        int cost = num(call(item, "getCost"));
        pressAll(SELECT, DOWN, SELECT, SELECT);
        assertEquals(1, bag().size());
        assertSame(item, bag().elementAt(0));
        // The bought item took 2 * getCost() gold, twice its listed cost.
        assertEquals(5000 - 40 - 2 * cost, num(get(STATE, "gold")));

        press(SOFT_RIGHT);
        assertEquals(8, kind());
        Object second = bagItem(30011, 1);
        walk(DOWN);
        choose(2);                                                       // 出售
        assertEquals(13, kind());
        pressAll(DOWN, SELECT, DOWN, SELECT, SELECT);                    // the bottom row
        assertEquals(1, bag().size());
        // Selling the bottom row moves the cursor back to row 0.
        assertEquals(0, num(get(STATE, "itemIndex")));
        frame();
        pressAll(SELECT, DOWN, SELECT, SELECT);
        assertEquals(0, bag().size());
        // The two sales together return cost plus the second item's cost, so each sale pays
        // getCost(), half of what buying takes.
        assertEquals(5000 - 40 - cost + num(call(second, "getCost")), num(get(STATE, "gold")));
    }

    @Test
    public void theStatusMenuShowsStatsBagAndQuestLog() throws Exception
    {
        newGame();
        bagItem(30001, 5);
        Object armour = bagItem(30021, 1);
        bagItem(30011, 1);
        call(TASKS, "startTask", 1);
        // Defence before the armour is equipped, to measure what the armour adds.
        int defence = num(call(hero(), "getDefence"));

        // The status menu only opens after the stage banner clears currentFlag to -1; the wait
        // gives up after 5000.
        waitFor("the stage banner to end", () -> num(get(STATE, "currentFlag")) == -1, 5000);
        press(SOFT_RIGHT);
        assertEquals(12, kind());
        assertEquals(0, num(get(screen(), "menuIndex")));
        // '*' moves to the next tab; two more presses later reach 3, and one more wraps back to 0.
        press('*');
        assertEquals(1, num(get(screen(), "menuIndex")));
        pressAll(SELECT, SELECT);                                        // equip a level 5 sword
        // The level 5 sword is refused with flag 7 and the bag still holds all three items.
        assertEquals(7, num(get(STATE, "currentFlag")));                 // 您的等级不够
        assertEquals(3, bag().size());
        press(SOFT_RIGHT);
        pressAll(DOWN, SELECT);                                          // 查看
        assertEquals(true, get(screen(), "itemViewOpen"));
        pressAll(SELECT, DOWN, SELECT);                                  // 丢弃
        assertEquals(true, get(screen(), "confirmOpen"));
        press(SELECT);
        assertEquals(2, bag().size());
        pressAll(SELECT, SELECT);                                        // equip the armour
        assertSame(armour, ((Vector<?>) get(STATE, "equippedItems")).elementAt(0));
        assertEquals(1, bag().size());
        // Equipping adds slot 1 of the armour, the defence row, to the hero's defence.
        assertEquals(defence + ((int[]) call(armour, "getSlots"))[1], num(call(hero(), "getDefence")));

        pressAll('*', '*');
        assertEquals(3, num(get(screen(), "menuIndex")));
        press(SELECT);
        // Tab 3 is the quest log, which lists quest 1 started above.
        assertEquals(1, questKind());
        press(SELECT);                                                   // 详情
        assertEquals(2, questKind());
        press(SELECT);
        assertEquals(0, questKind());
        press('*');
        assertEquals(0, num(get(screen(), "menuIndex")));
        press(SOFT_RIGHT);
        assertEquals(8, kind());
    }
}
