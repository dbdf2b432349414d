/*
 * Drives GameMidlet's menus through Phone's headless emulator. Each test starts the MIDlet, sends
 * key codes, and checks three things: the kind from GameState.getCurrentKind, fields of the
 * current screen read by reflection, and pixel colours of a painted frame. The kinds met here are
 * -1 for the logo, 1 for the title menu, 2 and 3 for the two page screens, 4 for the exit
 * question, 7 for the story, 8 for play and 11 for the save warning. Phone.start opens a new
 * in-memory RMS, so saves pass between starts only through restart.
 */
package obranor.game;

import static obranor.game.Phone.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The jobs around the menus: start, help, exit, new game, save warning, continue and pause. */
public class MenuJobsTest
{
    /**
     * Reads mainMenuIndex from whatever Displayable is current, so it is only meaningful while the
     * title screen is shown.
     */
    private static int menuIndex() throws Exception
    {
        return num(get(screen(), "mainMenuIndex"));
    }

    @Test
    public void theLogoShowsForThreeSecondsThenTheTitleMenuWithAWrappingCursor() throws Exception
    {
        // Uses start instead of title so the logo is still on screen for the first checks.
        start();
        long shown = System.currentTimeMillis();
        assertEquals(1, num(get("obranor.game.GameMidlet", "startCount")));   // through GuardTable
        assertEquals(-1, kind());
        // The colour is compared after Phone.frame masks off alpha, so only an exact RGB match
        // counts.
        assertTrue(count(frame(), 0xC82828) > 0);                             // the logo
        waitForKind(1, 8000);
        // The logo must have lasted at least 2500 ms, leaving half a second of slack below three
        // seconds.
        assertTrue(System.currentTimeMillis() - shown >= 2500);
        assertEquals(1, num(get(screen(), "screenState")));
        assertEquals(0, menuIndex());
        // The cursor wraps over four entries: UP from 0 gives 3, DOWN from 3 gives 0, and two
        // DOWNs from 0 land on 2.
        press(UP);
        assertEquals(3, menuIndex());
        press(DOWN);
        assertEquals(0, menuIndex());
        pressAll(DOWN, DOWN);
        assertEquals(2, menuIndex());
    }

    @Test
    public void helpAndAboutPagesWrapAndTheRightSoftKeyReturns() throws Exception
    {
        title();
        // DOWN moves the cursor to entry 1, whose page screen is kind 2 and opens on page 1.
        pressAll(DOWN, SELECT);
        assertEquals(2, kind());
        assertEquals(1, num(get(screen(), "helpPage")));
        String first = ((String[]) get(screen(), "helpLines"))[2];
        press(DOWN);
        assertEquals(2, num(get(screen(), "helpPage")));
        assertNotEquals(first, ((String[]) get(screen(), "helpLines"))[2]);
        // Two UPs from page 2 pass page 1 and wrap to page 15, and DOWN from 15 wraps back to 1.
        pressAll(UP, UP);
        assertEquals(15, num(get(screen(), "helpPage")));
        press(DOWN);
        assertEquals(1, num(get(screen(), "helpPage")));
        press(SOFT_RIGHT);
        assertEquals(1, kind());
        // The title cursor kept its place on entry 1, so one DOWN reaches entry 2 and kind 3.
        pressAll(DOWN, SELECT);
        assertEquals(3, kind());
        // This screen has four pages, since UP from page 1 wraps to 4.
        press(UP);
        assertEquals(4, num(get(screen(), "helpPage")));
        press(DOWN);
        assertEquals(1, num(get(screen(), "helpPage")));
        press(SOFT_RIGHT);
        assertEquals(1, kind());
    }

    @Test
    public void exitAsksFirstThenEndsTheMidlet() throws Exception
    {
        title();
        // UP from entry 0 wraps to entry 3, which asks before exiting.
        pressAll(UP, SELECT);
        assertEquals(4, kind());
        press(SOFT_RIGHT);
        assertEquals(1, kind());
        // SOFT_RIGHT cancelled without moving the cursor, so SELECT on entry 3 asks again.
        press(SELECT);
        assertEquals(4, kind());
        // The MIDlet object is kept to show that confirming replaces the current MIDlet, not just
        // the screen.
        Object midlet = MIDletBridge.getCurrentMIDlet();
        press(SELECT);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void newGameLoadsTellsTheStoryAndStartsStageZero() throws Exception
    {
        title();
        // The first SELECT on 开始游戏 opens the start choices, and the second picks 新的游戏.
        pressAll(SELECT, SELECT);
        waitForKind(7, 8000);
        assertEquals(4, num(get(screen(), "loadedCount")));            // the four board files
        // scrollY is read twice, 300 ms apart; a smaller second value means the story moves up by
        // itself.
        int y = num(get("app.textwrap.ScrollingText", "scrollY"));
        Thread.sleep(300);
        assertTrue(num(get("app.textwrap.ScrollingText", "scrollY")) < y);   // the story scrolls
        // SELECT skips the rest of the story.
        press(SELECT);
        waitForPlay();
        assertEquals(0, num(get(STATE, "currentStage")));
        assertEquals(8, num(get(STATE, "currentFlag")));                // the stage name banner
        assertEquals("铁木村", ((String[]) get(STATE, "mapNames"))[0]);
        // cell gives {row, column}, so the hero starts at row 16, column 11.
        assertArrayEquals(new int[] { 16, 11 }, cell(hero()));
        Object[] roles = roles();
        // Stage 0 holds seven roles besides the hero, each with a type id from 22001 to 22007.
        assertEquals(7, roles.length);
        for (Object role : roles)
        {
            int id = num(call(role, "getTypeId"));
            assertTrue(id > 22000 && id < 22008);
        }
        assertEquals(1, ((java.util.Hashtable<?, ?>) get(gameData(), "itemsById")).size());
        // One frame is painted and reused for every colour count below.
        int[] f = frame();
        assertTrue(count(f, 0x2850DC) > 0);                             // the hero
        assertTrue(count(f, 0x28AA3C) > 0);                             // villagers
        assertTrue(count(f, 0x6E6E78) > 0);                             // walls
        assertTrue(count(f, 0xF6845D) > 100);                           // the life bar
    }

    @Test
    public void newGameOverASaveWarnsFirst() throws Exception
    {
        newGame();
        // Reaching stage 1 writes a save, which is what makes the warning appear.
        toStageOne();                                                   // saves
        pressAll(SOFT_LEFT, DOWN, SELECT);                              // 回主菜单
        assertEquals(1, kind());
        // The title comes back in screenState 2, not the 1 seen at a fresh start.
        assertEquals(2, num(get(screen(), "screenState")));
        // With a save present, choosing a new game shows the warning (kind 11) instead of the
        // story.
        press(SELECT);
        assertEquals(11, kind());
        press(SOFT_RIGHT);
        assertEquals(1, kind());
        pressAll(SELECT, SELECT);
        waitForKind(7, 8000);
        press(SELECT);
        waitForPlay();
        // The new game starts on stage 0 at its start cell, not from the save.
        assertEquals(0, num(get(STATE, "currentStage")));
        assertArrayEquals(new int[] { 16, 11 }, cell(hero()));
    }

    @Test
    public void continueRestoresTheSavedGameAfterARestart() throws Exception
    {
        title();
        pressAll(SELECT, DOWN);
        // With no save the 继续游戏 entry is skipped, so one DOWN from entry 0 lands on entry 2.
        assertEquals(2, menuIndex());                                   // no save: 继续游戏 skipped
        pressAll(UP, SELECT);
        waitForKind(7, 8000);
        press(SELECT);
        waitForPlay();
        // Each value set here differs from a new game, so finding it after the restart shows it
        // came from the save.
        call(hero(), "setLevel", (byte) 2);
        set(STATE, "gold", 777);
        set(STATE, "experience", 5);
        set(STATE, "potionCount", (byte) 3);
        set(STATE, "foodCount", (byte) 2);
        Object sword = call(STATE, "createItem", 30001);
        call(sword, "setPower", 1);
        call(STATE, "applyItem", sword);
        // Equipping bag slot 0 takes the sword, so after the restart the equipped list holds 30001
        // and the bag holds only 30021.
        call(STATE, "equipItem", (byte) 0);
        call(STATE, "applyItem", call(STATE, "createItem", 30021));
        call("app.task.TaskRegistry", "startTask", 1);
        toStageOne();                                                   // saves

        // Unlike start, restart keeps the emulator and its RMS.
        restart();
        waitForKind(1, 8000);
        // A save now exists, so DOWN stops on 继续游戏 at index 1.
        pressAll(SELECT, DOWN);
        assertEquals(1, menuIndex());
        press(SELECT);
        waitForPlay();
        assertEquals(1, num(get(STATE, "currentStage")));
        // The hero is back at stage 1's entry cell, where the save was written.
        assertArrayEquals(new int[] { 16, 2 }, cell(hero()));
        assertEquals(2, num(call(hero(), "getLevel")));
        assertEquals(777, num(get(STATE, "gold")));
        assertEquals(5, num(get(STATE, "experience")));
        assertEquals(3, num(get(STATE, "potionCount")));
        assertEquals(2, num(get(STATE, "foodCount")));
        Vector<?> equipped = (Vector<?>) get(STATE, "equippedItems");
        assertEquals(1, equipped.size());
        assertEquals(30001, num(call(equipped.elementAt(0), "getTypeId")));
        Vector<?> bag = (Vector<?>) get(STATE, "bagList");
        assertEquals(1, bag.size());
        assertEquals(30021, num(call(bag.elementAt(0), "getTypeId")));
        assertEquals(true, call("app.task.TaskRegistry", "hasRecord", 1));
    }

    @Test
    public void pauseMenuReturnsToTheGameOrTheMenuOrAsksToExit() throws Exception
    {
        newGame();
        // SOFT_LEFT opens the pause menu while the kind stays 8.
        press(SOFT_LEFT);
        assertEquals(true, get(screen(), "pauseOpen"));
        press(SELECT);                                                  // 返回游戏
        assertEquals(false, get(screen(), "pauseOpen"));
        assertEquals(8, kind());
        // Two DOWNs from the first entry reach the third, 退出游戏, which asks first just as the
        // title's exit does.
        pressAll(SOFT_LEFT, DOWN, DOWN, SELECT);                        // 退出游戏
        assertEquals(4, kind());
        press(SOFT_RIGHT);                                              // back to the paused game
        assertEquals(8, kind());
        assertEquals(true, get(screen(), "pauseOpen"));
        // The pause cursor is still on the third entry, so UP reaches 回主菜单.
        pressAll(UP, SELECT);                                           // 回主菜单
        assertEquals(1, kind());
        assertEquals(2, num(get(screen(), "screenState")));
    }
}
