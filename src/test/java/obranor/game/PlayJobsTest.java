/*
 * Checks play on the map with the same emulator helpers. Each test starts a new game, moves the
 * hero with held keys, and reads GameState, the roles and the camera offsets by reflection.
 * Positions are {row, column} cells of 8 pixels, and the camera values are pixel offsets added to
 * them, so a view that follows the hero shows as a changing, non-positive offset. Several tests
 * set fields such as life or experience directly and then let play react.
 */
package obranor.game;

import static obranor.game.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** The jobs of the play screen: walking, stages, fights, death, levels, potions and the skill. */
public class PlayJobsTest
{
    /**
     * A static field on GameScreen: the horizontal pixel shift applied to the map. It is zero or
     * negative in these tests.
     */
    private static int cameraX() throws Exception
    {
        return num(get("obranor.game.GameScreen", "cameraX"));
    }

    private static int cameraY() throws Exception
    {
        return num(get("obranor.game.GameScreen", "cameraY"));
    }

    /** The hero's footprint lies inside the 128 x 128 view. */
    private static void assertHeroInView() throws Exception
    {
        // The hero takes 2 by 2 cells, 16 pixels a side. For example, at column 21 with cameraX
        // -64 it spans x 104 to 120, inside 128.
        int[] c = cell(hero());
        int x = c[1] * 8 + cameraX();
        int y = c[0] * 8 + cameraY();
        assertTrue("hero at " + x + "," + y, x >= 0 && x + 16 <= 128 && y >= 0 && y + 16 <= 128);
    }

    @Test
    public void heroWalksFourWaysBlockedByWallsAndHumansWithTheViewFollowing() throws Exception
    {
        newGame();
        // At column 11 the hero's left edge sits at 88 - 24 = 64 pixels, mid-view.
        assertEquals(-24, cameraX());
        // Walking down stops at row 18 on the shopkeeper, and the bump sets loadPhase 5. Two
        // SELECTs open the talk and return to phase 3.
        assertArrayEquals(new int[] { 18, 11 }, walk(DOWN));      // the shopkeeper blocks
        assertEquals(5, loadPhase());
        pressAll(SELECT, SELECT);                                  // 对话, then back to play
        assertEquals(3, loadPhase());
        assertArrayEquals(new int[] { 18, 21 }, walk(RIGHT));     // the east wall blocks
        // The camera stops at -64 by the east wall: 21 * 8 - 64 = 104.
        assertEquals(-64, cameraX());
        assertHeroInView();
        assertArrayEquals(new int[] { 1, 21 }, walk(UP));         // the north wall
        // At row 1, and later at column 1, the offset is back to 0 at the top and left ends of the
        // map.
        assertEquals(0, cameraY());
        assertHeroInView();
        assertArrayEquals(new int[] { 1, 1 }, walk(LEFT));        // the west wall
        assertEquals(0, cameraX());
        assertHeroInView();
        assertArrayEquals(new int[] { 21, 1 }, walk(DOWN));       // the south wall
        // The same -64 limit holds vertically at row 21.
        assertEquals(-64, cameraY());
        assertHeroInView();
    }

    @Test
    public void exitsLoadTheNextMapAtItsEntryAndTheWayBackWorks() throws Exception
    {
        newGame();
        // A new game has no save until a stage is reached.
        assertFalse(Boolean.TRUE.equals(call(STATE, "hasSave")));
        toStageOne();
        assertArrayEquals(new int[] { 16, 2 }, cell(hero()));
        assertEquals(8, num(get(STATE, "currentFlag")));           // the stage's name is shown
        assertEquals("村外小路", ((String[]) get(STATE, "mapNames"))[1]);
        // checkSaveExists is called so that hasSave is read after the save made on arrival.
        call(STATE, "checkSaveExists");
        assertTrue((Boolean) call(STATE, "hasSave"));             // arriving saved the game
        assertEquals(2, roles().length);
        // Walking left leaves by stage 1's west exit and lands on stage 0 at column 19, where
        // stage 0's seven roles are loaded again.
        walk(LEFT);
        waitForPlay();
        assertEquals(0, num(get(STATE, "currentStage")));
        assertArrayEquals(new int[] { 16, 19 }, cell(hero()));
        assertEquals(7, roles().length);
    }

    @Test
    public void attacksDamageAndKillAMonsterForExperienceGoldAndLoot() throws Exception
    {
        newGame();
        toStageOne();
        Object monster = approachMonster();
        int full = num(call(monster, "getHp"));
        // With the full life as the bound, this stops after the first hit that lands.
        int hp = hitUntilBelow(monster, full, '5');
        assertEquals(full - 15, hp);                                // (30 - 15) * 10 / 10
        int gold = num(get(STATE, "gold"));
        killForLoot(monster);
        assertEquals(1, roles().length);
        // This kill gives 4 experience. The potion comes only when the loot dialog is taken, so
        // potionCount is still 0.
        assertEquals(4, num(get(STATE, "experience")));
        assertTrue(num(get(STATE, "gold")) > gold);
        assertEquals(0, num(get(STATE, "potionCount")));
        press(SOFT_LEFT);                                           // take the loot
        // lastKind -1 means the loot dialog is closed.
        assertEquals(-1, num(get(STATE, "lastKind")));
        assertEquals(1, num(get(STATE, "potionCount")));            // the sure potion drop
    }

    @Test
    public void aFullBagKeepsTheLootOutAndSaysSo() throws Exception
    {
        newGame();
        toStageOne();
        // Twenty 30011 items go straight into the vector, bypassing applyItem, to fill the bag.
        java.util.Vector<Object> bag = (java.util.Vector<Object>) get(STATE, "bagList");
        for (int i = 0; i < 20; i++)
        {
            bag.addElement(call(STATE, "createItem", 30011));
        }
        Object monster = approachMonster();
        killForLoot(monster);
        press(SOFT_LEFT);
        // Taking loot into a full bag switches the dialog to lootMode 1 and adds no potion; a
        // second SOFT_LEFT closes it and removedItems stays empty.
        assertEquals(1, num(get("obranor.game.GameScreen", "lootMode")));   // 背包已满
        assertEquals(0, num(get(STATE, "potionCount")));
        press(SOFT_LEFT);
        assertEquals(-1, num(get(STATE, "lastKind")));
        assertTrue(((java.util.Vector<?>) get(STATE, "removedItems")).isEmpty());
    }

    @Test
    public void monstersMoveAndStrikeAndDeathShowsTheGameOverPanel() throws Exception
    {
        newGame();
        toStageOne();
        // The first role is watched for wandering, and its spawn point is the cell it started on.
        Object far = roles()[0];
        Object spawn = call(far, "getSpawnPoint");
        int[] start = { num(get(spawn, "x")), num(get(spawn, "y")) };
        waitFor("a monster to move", () -> !Arrays.equals(start, cell(far)), 8000);
        approachMonster();
        // With 1 life a single strike is enough. The key stays held so the hero keeps pushing into
        // the monster until kind 9 appears, within 15 s.
        call(hero(), "setHp", 1);
        display().keyPressed(RIGHT);                                 // bumping into it
        waitForKind(9, 15000);                                       // 游戏失败
        display().keyReleased(RIGHT);
        assertTrue(num(call(hero(), "getHp")) <= 0);
        // SELECT on the defeat panel returns to the title in screenState 2.
        press(SELECT);
        assertEquals(1, kind());
        assertEquals(2, num(get(screen(), "screenState")));
    }

    @Test
    public void enoughExperienceRaisesTheLevelAndTheLimit() throws Exception
    {
        newGame();
        final int maxHp = num(call(hero(), "getMaxHp"));
        set(STATE, "experience", 25);
        waitFor("the level up", () -> num(call(hero(), "getLevel")) == 2, 3000);
        assertEquals(6, num(get(STATE, "currentFlag")));               // 恭喜您，升级了。
        assertEquals(5, num(get(STATE, "experience")));
        assertEquals(56, num(get(STATE, "expLimit")));
        assertEquals(maxHp + 30, num(call(hero(), "getMaxHp")));
    }

    @Test
    public void potionsRestoreThirtyPercentCappedWhileAnyAreLeft() throws Exception
    {
        newGame();
        Object hero = hero();
        set(STATE, "potionCount", (byte) 2);
        // Max life is 200 here, so a potion adds 60: 50 becomes 110, and 190 would be 250 but is
        // capped at 200. With no potions left, '0' changes nothing.
        call(hero, "setHp", 50);
        press('0');
        assertEquals(110, num(call(hero, "getHp")));
        call(hero, "setHp", 190);
        press('0');
        assertEquals(200, num(call(hero, "getHp")));
        assertEquals(0, num(get(STATE, "potionCount")));
        call(hero, "setHp", 100);
        press('0');
        assertEquals(100, num(call(hero, "getHp")));
        set(STATE, "foodCount", (byte) 1);
        call(hero, "setMagic", 0);
        // '#' uses one food, bringing magic from 0 to 15.
        press('#');
        assertEquals(15, num(call(hero, "getMagic")));
        assertEquals(0, num(get(STATE, "foodCount")));
    }

    @Test
    public void keyNineCastsTheSkillForMoreDamageThanAnAttack() throws Exception
    {
        newGame();
        toStageOne();
        Object monster = approachMonster();
        int full = num(call(monster, "getHp"));
        int afterChop = hitUntilBelow(monster, full, '5');
        // A short pause after the chop before key 9 is held.
        Thread.sleep(600);
        display().keyPressed('9');
        // The hero's animation name becomes wushang once the skill starts.
        waitFor("the skill", () -> "wushang".equals(call(hero(), "getAnimationName")), 2000);
        display().keyReleased('9');
        // Pressing 9 repeats until the skill has taken life. Its loss must exceed the chop's, and
        // the cast leaves no magic.
        int afterSkill = hitUntilBelow(monster, afterChop, '9');
        assertTrue(afterChop - afterSkill > full - afterChop);
        assertEquals(0, num(call(hero(), "getMagic")));
    }
}
