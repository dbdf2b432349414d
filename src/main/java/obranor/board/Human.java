/*
 * Models one actor on the tile board: combat stats, an action state and a facing, a rectangular
 * footprint written into the shared TileMap grid, and simple AI. setState looks up the Action for
 * a script name in the registry of the current facing. render draws that action through
 * SpriteManager and, when the animation finishes, finishState moves on: a hit returns to standing,
 * and dying becomes dead and may pay out rewards and drops. Walking adds moveSpeed to pixel
 * offsets, moveByOffset carries them into the cell, and updateOccupancy rewrites the grid
 * footprint. Attacks scan grid cells or role distances, with a probe mode the AI uses before
 * striking, and counterAttack works out damage and hands it to the target's notifyChange. Each
 * method except the constructor first compares a static guardSeed value with a GuardTable.keys
 * entry and returns at once with false, 0 or null when they differ.
 */
package obranor.board;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import obranor.game.GameScreen;
import obranor.game.GameState;
import engine.sprite.SpriteManager;
import app.task.TaskFilter;
import app.task.TaskPicker;
import app.task.TaskRegistry;
import app.task.model.QuestInfo;
import unnamed.GuardTable;

/**
 * Grid coordinates live in position with x as the row and y as the column, as render shows by
 * multiplying y by the tile width. pixelX and pixelY hold the offset inside that cell. The
 * footprint covers height rows and width columns starting at position.
 */
public class Human implements Occupant, Mover {

    private String name;
    /**
     * Millisecond time of the last chop this actor started or triggered. The AI routines compare
     * it with System.currentTimeMillis to space chops 2000 to 5000 ms apart, and attach uses it to
     * pace an occupant's chop at the hero to one per 3000 ms.
     */
    private long lastChopTime;
    /**
     * Home cell. setSpawnPoint stores a copy and getSpawnPoint returns one, while moveToward,
     * computeFacingToward and turnAndAct read it directly, so it must be set before update reaches
     * those paths.
     */
    private Cell spawnPoint;
    /**
     * View offset last passed to render; checkTaiyiTrigger reads the hero's copy to turn grid
     * coordinates into screen pixels.
     */
    public int offsetX;
    public int offsetY;
    private int width;
    private GameState world;
    /**
     * Current Action, loaded by setState from the registry for the current facing. While it is
     * null, render calls stand(true) to load one.
     */
    public Action animation;
    private String tag;
    /**
     * Drawn flipped during the hit state in render; finishState clears it whenever any state ends.
     */
    public Actor summon;
    /**
     * Sprite frame index, read back from SpriteManager after each draw and set to 0 whenever
     * setState changes state or facing.
     */
    public int frame;
    private Cell position;
    /**
     * Counts finished animation loops in onAnimationEnd and is reset to 0 by notifyChange. isAlive
     * treats an actor in the hit state as not alive while this is still 0.
     */
    private int hitStun;
    /**
     * Signed hp change from the last notifyChange; it is always -1 or lower.
     */
    public int damage;
    /**
     * Pixels added to pixelX or pixelY per step in moveOneStep, on both axes for diagonals.
     */
    private int moveSpeed;
    private long lastUpdate;
    /**
     * Set after a playerControlled actor is blocked. moveToward then keeps walking in the turned
     * facing until waitCounter reaches waitLimit, which with the default of 2 means three calls
     * before it steers again.
     */
    private boolean waiting;
    private int waitLimit;
    /**
     * Registries indexed by facing 0 to 7; getAction(facing).find(script) yields the Action for a
     * script name. copy hands the same array to the clone.
     */
    private Registry[] actions;
    /**
     * Assigned lazily from GameState.nextSeed by the first getSerial call; 0 means not assigned
     * yet.
     */
    private int serial;
    /**
     * Type ids select behaviour: 22001 to 22999 take no hits and show speechText, 23001 to 23003
     * pick an AI routine in update, and any id above 23000 makes attach chop at the hero.
     */
    private int typeId;
    /**
     * Milliseconds after recovering from a hit during which retreating stays true; render clears
     * it once that much time has passed since invincibleStart.
     */
    private int invincibleTime;
    private int baseAttack;
    /**
     * Factor in the experience reward finishState grants when a playerControlled actor dies.
     */
    private int goldMultiplier;
    private int baseHp;
    private int baseDefence;
    private int baseMagic;
    /**
     * Set when moveToward finds the actor beyond its leash; while it is set, moveToward keeps
     * heading for spawnPoint. A chop in attackWithDelay or attackQuick, reaching the spawn cell in
     * computeFacingToward, or any notifyChange clears it.
     */
    private boolean blocked;
    /**
     * While true, isAlive reports this actor as not alive, so attacks skip it; render ends it
     * after invincibleTime.
     */
    private boolean retreating;
    public boolean active;
    public boolean hasShield;
    public boolean hasTarget;
    public boolean canMove;
    /**
     * Switches many behaviours: when true, update runs the AI by typeId, attacks only hit the hero
     * or cells holding 21001, death grants rewards and the red hp bar is drawn while hit. When
     * false, range attacks hit other roles, attach reacts to collisions and the retreat timer
     * applies.
     */
    private boolean playerControlled;
    private String description;
    /**
     * Snapshot of the previous animation, state and facing, taken by setState before it switches.
     */
    private Action prevAnimation;
    private byte prevState;
    private byte prevFacing;
    /**
     * Cell where the footprint was last written into the grid. updateOccupancy clears that area
     * and writes the footprint at position whenever the two differ.
     */
    private Cell lastPosition;
    /**
     * Reset in render once more than 1000 ms have passed since the stored time.
     */
    private long lastRenderTime;
    /**
     * Set when a playerControlled actor recovers from a hit; render clears both this and hitEffect
     * 500 ms later.
     */
    private long hitEffectStart;
    private int extraFlag;
    /**
     * Offsets inside the current cell in pixels, kept between 0 and the tile size by moveByOffset,
     * which carries any overflow into position.
     */
    private int pixelX;
    private int pixelY;
    private int height;
    /**
     * The Mover that last called notifyChange on this actor.
     */
    private Mover attacker;
    private boolean hitEffect;
    private boolean sleeping;
    /**
     * Drawn centred above actors of type 22001 to 22999 in render.
     */
    private String speechText = "";
    /**
     * Time a non-playerControlled actor recovered from a hit; render compares it with
     * invincibleTime to end retreating.
     */
    private long invincibleStart;
    /**
     * Each method compares one of these values with the GuardTable.keys entry of the same index
     * and returns at once when they differ.
     */
    public static int guardSeed8 = 28346;
    public static int guardSeed9 = 64189;
    public static int guardSeed10 = 41919;
    public static int guardSeed11 = 14406;
    public static int guardSeed12 = 64189;
    public static int guardSeed13 = 46647;
    /**
     * State codes held in state. finishState switches on the raw numbers, so there 2 is chop, 3
     * hit, 4 dying, 5 dead, 6 block and 8 appears.
     */
    public static final byte ACTION_APPEARS = 8;
    public static final byte ACTION_BEHIT = 3;
    public static final byte ACTION_BLOCK = 6;
    public static final byte ACTION_CHOPAT = 2;
    public static final byte ACTION_DYING = 4;
    public static final byte ACTION_FAINT = 9;
    public static final byte ACTION_DEAD = 5;
    public static final byte ACTION_SPECIAL = 7;
    public static final byte ACTION_STAND = 1;
    public static final byte ACTION_WALK = 0;
    /**
     * Eight facings numbered counter-clockwise from right in 45-degree steps, so adding 4 modulo 8
     * gives the opposite facing; attacks and movement switch on the raw numbers.
     */
    public static final byte FACE_DOWN = 6;
    public static final byte FACE_DOWN_LEFT = 5;
    public static final byte FACE_DOWN_RIGHT = 7;
    public static final byte FACE_LEFT = 4;
    public static final byte FACE_RIGHT = 0;
    public static final byte FACE_UP = 2;
    public static final byte FACE_UP_LEFT = 3;
    public static final byte FACE_UP_RIGHT = 1;
    /**
     * Sprite layer index passed to every SpriteManager call for this actor.
     */
    private byte layer;
    private int attack;
    private int hp;
    private byte level;
    private int maxHp;
    private int maxMagic;
    private int defence;
    private int magic;
    private byte state;
    private byte facing;
    /**
     * Calls spent waiting so far; see waiting.
     */
    private int waitCounter;
    private int experience;
    /**
     * Incremented by reset.
     */
    private int kills;
    /**
     * isNear accepts a target only when both row and column distance are strictly below this.
     */
    private int attackRange;

    /**
     * Starts a 1 by 1, level 1 actor standing and facing down with zero stats. actions stays null
     * until initActions or setActions, and setState, getAction and render all need it.
     */
    public Human()
    {
        layer = 0;
        actions = null;
        extraFlag = 0;
        sleeping = false;
        lastUpdate = 0L;
        level = 1;
        baseHp = 0;
        hp = 0;
        maxHp = 0;
        baseMagic = 0;
        magic = 0;
        maxMagic = 0;
        baseAttack = 0;
        attack = 0;
        baseDefence = 0;
        defence = 0;
        goldMultiplier = 1;
        width = 1;
        height = 1;
        position = new Cell();
        lastPosition = new Cell();
        moveSpeed = 1;
        // State and facing are set directly, not through setState, so animation stays null and the
        // first render calls stand(true).
        state = ACTION_STAND;
        facing = FACE_DOWN;
        prevFacing = facing;
        frame = 0;
        prevState = 0;
        waiting = false;
        waitLimit = 2;
        waitCounter = 0;
        attacker = null;
        retreating = false;
        invincibleStart = 0L;
        invincibleTime = 0;
        hitEffectStart = 0L;
        hitEffect = false;
        kills = 0;
        tag = null;
        summon = null;
        lastRenderTime = 0L;
        hitStun = 0;
        blocked = false;
        hasShield = false;
        hasTarget = false;
        canMove = false;
        active = true;
        offsetX = 0;
        offsetY = 0;
        damage = 0;
        lastChopTime = 0L;
    }

    public void swapAction(int first, int second)
    {
        if(guardSeed9 != GuardTable.keys[9])
            return;
        Registry existing = actions[second];
        if(existing == null)
        {
            Registry source = actions[first];
            actions[second] = source;
        } else
        {
            actions[first] = existing;
        }
    }

    /**
     * Stores the registry at the slot named by its own getCount, so after initActions that count
     * must lie in 0 to 7.
     */
    public void addAction(Registry registry)
    {
        if(guardSeed13 != GuardTable.keys[13])
            return;
        actions[registry.getCount()] = registry;
    }

    public void reset()
    {
        if(guardSeed9 != GuardTable.keys[9])
            return;
        kills++;
    }

    /**
     * Computes the centre of the footprint in screen pixels, using the hero's view offset. If it
     * lies within 16 pixels of TileMap.focusObject's anchor on both axes, the hero strikes this
     * actor with the taiyi script. focusObject must be non-null here.
     */
    public void checkTaiyiTrigger()
    {
        if(guardSeed9 != GuardTable.keys[9])
            return;
        // Example with 16-pixel tiles: column 3, width 2, pixelX 4 and hero offsetX -10 give 48 +
        // 16 + 4 - 10 = 58.
        int screenX = position.y * Cell.getTileWidth() + width * Cell.getTileWidth() / 2 + pixelX + GameState.getHero().offsetX;
        int screenY = position.x * Cell.getTileHeight() + height * Cell.getTileHeight() / 2 + pixelY + GameState.getHero().offsetY;
        if(screenX >= TileMap.focusObject.getAnchorX() - 16 && screenX <= TileMap.focusObject.getAnchorX() + 16 && screenY >= TileMap.focusObject.getAnchorY() - 16 && screenY <= TileMap.focusObject.getAnchorY() + 16)
            GameState.getHero().counterAttack("taiyi", this);
    }

    /**
     * Strikes whatever occupies one grid cell. Layer 1 says what it is, 1 for a role and 2 for an
     * item, and layer 2 holds the id looked up in world. Any other kind is ignored.
     */
    private void attackTile(String script, int row, int column)
    {
        if(guardSeed13 != GuardTable.keys[13])
            return;
        int kind = TileMap.getGrid().cellValue(BoardGrid.KIND_EMPTY, row, column, 1);
        if(kind == 1)
            counterAttack(script, world.getRole(TileMap.getGrid().cellValue(BoardGrid.KIND_EMPTY, row, column, 2)));
        else
        if(kind == 2)
            counterAttack(script, world.getItemById(TileMap.getGrid().cellValue(BoardGrid.KIND_EMPTY, row, column, 2)));
    }

    /**
     * Uses square distance between footprint origins. Non-player-controlled actors hit every role
     * that is not attacking, being hit, dying or dead. Player-controlled actors test only
     * the hero.
     */
    private boolean checkRangeAttack(String script, boolean apply, Action action)
    {
        if(guardSeed9 != GuardTable.keys[9])
            return false;
        boolean hit = false;
        // Reach is the action's delay plus its Y position, which tryActionAt and performAttack set
        // through setPos. With delay 2 and posY 0, a role 2 rows and 1 column away is in reach.
        int range = action.getDelay() + action.getPosY();
        if(!isPlayerControlled())
        {
            for(byte index = 0; index < world.roleCount(); index++)
            {
                Human role = world.getRoleAt(index);
                if(role.getState() != 5 && role.getState() != 4 && role.getState() != 3 && role.getState() != 2 && Math.abs(role.getPosition().x - getPosition().x) <= range && Math.abs(role.getPosition().y - getPosition().y) <= range)
                {
                    // With apply false the method only reports whether something is in reach,
                    // which is how tryActionAt probes before an attack.
                    if(apply)
                        counterAttack(script, role);
                    hit = true;
                }
            }

        } else
        if(Math.abs(GameState.getHero().getPosition().x - getPosition().x) <= range && Math.abs(GameState.getHero().getPosition().y - getPosition().y) <= range)
        {
            if(apply)
                counterAttack(script, GameState.getHero());
            hit = true;
        }
        return hit;
    }

    /**
     * Scans a band in front of the footprint. For each offset from -1 up to the footprint size on
     * that side, so one cell wider at both ends, it steps outward range cells. Direction pairs
     * share a band: 0 and 1 scan right, 2 and 3 up, 4 and 5 left, and 6 and 7 down.
     */
    private boolean attackAlongDirection(String script, boolean apply, Action action, byte direction)
    {
        if(guardSeed10 != GuardTable.keys[10])
            return false;
        boolean hit = false;
        int range = action.getDelay() + action.getPosY();
        switch(direction)
        {
        default:
            break;

        case 0:
        case 1:
            for(int offset = -1; offset < height + 1; offset++)
            {
                for(int step = 0; step < range; step++)
                {
                    int row = position.x + offset;
                    // The first column read is the one just past the footprint: from column 5 with
                    // width 2, step 0 reads column 7.
                    int column = position.y + getWidth() + step;
                    // A layer 0 value of -100 ends the whole scan at once and returns false,
                    // discarding hits found earlier.
                    int cell = TileMap.getGrid().cellValue(BoardGrid.KIND_EMPTY, row, column, 0);
                    if(cell == -100)
                        return false;
                    // Layer 1 value 1 marks a cell occupied by a role, the same kind attackTile
                    // resolves through world.getRole.
                    if(TileMap.getGrid().cellValue(BoardGrid.KIND_EMPTY, row, column, 1) == 1)
                    {
                        if(playerControlled)
                        {
                            // A playerControlled actor counts and strikes only cells whose layer 0
                            // holds 21001; any other actor strikes every role cell it reaches.
                            if(cell == 21001)
                                hit = true;
                        } else
                        {
                            hit = true;
                        }
                        if(apply && (!playerControlled || cell == 21001))
                            attackTile(script, row, column);
                    }
                }

            }

            break;

        case 2:
        case 3:
            for(int offset = -1; offset < getWidth() + 1; offset++)
            {
                for(int step = 0; step < range; step++)
                {
                    // Upward rows start one above the footprint: from row 4, step 0 reads row 3.
                    int row = position.x - (step + 1);
                    int column = position.y + offset;
                    int cell = TileMap.getGrid().cellValue(BoardGrid.KIND_EMPTY, row, column, 0);
                    if(cell == -100)
                        return false;
                    if(TileMap.getGrid().cellValue(BoardGrid.KIND_EMPTY, row, column, 1) == 1)
                    {
                        if(playerControlled)
                        {
                            if(cell == 21001)
                                hit = true;
                        } else
                        {
                            hit = true;
                        }
                        if(apply && (!playerControlled || cell == 21001))
                            attackTile(script, row, column);
                    }
                }

            }

            break;

        case 4:
        case 5:
            for(int offset = -1; offset < getHeight() + 1; offset++)
            {
                for(int step = 0; step < range; step++)
                {
                    int row = position.x + offset;
                    int column = position.y - (step + 1);
                    int cell = TileMap.getGrid().cellValue(BoardGrid.KIND_EMPTY, row, column, 0);
                    if(cell == -100)
                        return false;
                    if(TileMap.getGrid().cellValue(BoardGrid.KIND_EMPTY, row, column, 1) == 1)
                    {
                        if(playerControlled)
                        {
                            if(cell == 21001)
                                hit = true;
                        } else
                        {
                            hit = true;
                        }
                        if(apply && (!playerControlled || cell == 21001))
                            attackTile(script, row, column);
                    }
                }

            }

            break;

        case 6:
        case 7:
            for(int offset = -1; offset < getWidth() + 1; offset++)
            {
                for(int step = 0; step < range; step++)
                {
                    // Downward rows start just below the footprint, at position.x + height.
                    int row = position.x + getHeight() + step;
                    int column = position.y + offset;
                    int cell = TileMap.getGrid().cellValue(BoardGrid.KIND_EMPTY, row, column, 0);
                    if(cell == -100)
                        return false;
                    if(TileMap.getGrid().cellValue(BoardGrid.KIND_EMPTY, row, column, 1) == 1)
                    {
                        if(playerControlled)
                        {
                            if(cell == 21001)
                                hit = true;
                        } else
                        {
                            hit = true;
                        }
                        if(apply && (!playerControlled || cell == 21001))
                            attackTile(script, row, column);
                    }
                }

            }

            break;
        }
        return hit;
    }

    /**
     * Same band scan as attackAlongDirection, driven by the current facing instead of a direction
     * argument. A role cell counts only when TileMap.getGrid().handleCell returns false for it,
     * and playerControlled makes no difference here. performAttack has no case for frame 3, so
     * only tryActionAt reaches this scan, with apply false.
     */
    private boolean attackAreaByFacing(String script, boolean apply, Action action)
    {
        if(guardSeed10 != GuardTable.keys[10])
            return false;
        boolean hit = false;
        int range = action.getDelay() + action.getPosY();
        int hitRow = 0;
        int hitColumn = 0;
        switch(facing)
        {
        case 2:
            for(int offset = -1; offset < width + 1; offset++)
            {
                for(int step = 0; step < range; step++)
                {
                    int row = position.x - (step + 1);
                    int column = position.y + offset;
                    int cell = TileMap.getGrid().cellValue(BoardGrid.KIND_EMPTY, row, column, 0);
                    if(cell == -100)
                        return false;
                    // handleCell receives this actor, the cell's layer 0 value and its
                    // coordinates; a true result leaves the cell out of the hit.
                    if(TileMap.getGrid().cellValue(BoardGrid.KIND_EMPTY, row, column, 1) == 1 && !TileMap.getGrid().handleCell(this, cell, row, column))
                    {
                        if(apply)
                            attackTile(script, row, column);
                        hit = true;
                    }
                }

            }

            break;

        case 6:
            for(int offset = -1; offset < width + 1; offset++)
            {
                for(int step = 0; step < range; step++)
                {
                    int row = position.x + getHeight() + step;
                    int column = position.y + offset;
                    int cell = TileMap.getGrid().cellValue(BoardGrid.KIND_EMPTY, row, column, 0);
                    if(cell == -100)
                        return false;
                    if(TileMap.getGrid().cellValue(BoardGrid.KIND_EMPTY, row, column, 1) == 1 && !TileMap.getGrid().handleCell(this, cell, row, column))
                    {
                        if(apply)
                            attackTile(script, row, column);
                        hit = true;
                    }
                }

            }

            break;

        case 4:
            for(int offset = -1; offset < height + 1; offset++)
            {
                for(int step = 0; step < range; step++)
                {
                    int row = position.x + offset;
                    int column = position.y - (step + 1);
                    int cell = TileMap.getGrid().cellValue(BoardGrid.KIND_EMPTY, row, column, 0);
                    if(cell == -100)
                        return false;
                    if(TileMap.getGrid().cellValue(BoardGrid.KIND_EMPTY, row, column, 1) == 1 && !TileMap.getGrid().handleCell(this, cell, row, column))
                    {
                        if(apply)
                            attackTile(script, row, column);
                        hit = true;
                    }
                }

            }

            break;

        case 0:
            for(int offset = -1; offset < height + 1; offset++)
            {
                for(int step = 0; step < range; step++)
                {
                    int row = position.x + offset;
                    int column = position.y + getWidth() + step;
                    int cell = TileMap.getGrid().cellValue(BoardGrid.KIND_EMPTY, row, column, 0);
                    if(cell == -100)
                        return false;
                    if(TileMap.getGrid().cellValue(BoardGrid.KIND_EMPTY, row, column, 1) == 1 && !TileMap.getGrid().handleCell(this, cell, row, column))
                    {
                        if(apply)
                            attackTile(script, row, column);
                        hit = true;
                    }
                }

            }

            break;

        case 7:
        case 1:
        case 3:
        case 5:
            // Each diagonal takes the band of the cardinal just below it: 1 that of 0, 3 of 2, 5
            // of 4 and 7 of 6.
            for(int offset = -1; offset < (facing == FACE_UP_RIGHT || facing == FACE_DOWN_LEFT ? height : width) + 1; offset++)
            {
                for(int step = 0; step < range; step++)
                {
                    // Both coordinates start at the band offset; the branches below replace one of
                    // them with the outward step, so the other stays relative to position.
                    int row = position.x + offset;
                    int column = position.y + offset;
                    if(facing == FACE_UP_RIGHT)
                        column = position.y + getWidth() + step;
                    else
                    if(facing == FACE_DOWN_LEFT)
                        column = position.y - (step + 1);
                    else
                    if(facing == FACE_UP_LEFT)
                        row = position.x - (step + 1);
                    else
                        row = position.x + getHeight() + step;
                    int cell = TileMap.getGrid().cellValue(BoardGrid.KIND_EMPTY, row, column, 0);
                    if(cell == -100)
                        return false;
                    if(TileMap.getGrid().cellValue(BoardGrid.KIND_EMPTY, row, column, 1) == 1 && !TileMap.getGrid().handleCell(this, cell, row, column))
                    {
                        if(apply)
                            attackTile(script, row, column);
                        hit = true;
                    }
                }

            }

            break;

        default:
            break;
        }
        return hit;
    }

    /**
     * A target is never alive while being hit with hitStun still 0, while attacking, dying, dead
     * or retreating. It is also never alive when its typeId is 22001 to 22999.
     */
    public boolean isAlive()
    {
        if(guardSeed12 != GuardTable.keys[12])
            return false;
        // The 22001 to 22999 range is the same one that notifyChange ignores and that render
        // labels with speechText.
        if(state == ACTION_CHOPAT || (state == ACTION_BEHIT && hitStun == 0) || state == ACTION_DEAD || state == ACTION_DYING || isRetreating() || typeId > 22000 && typeId < 23000)
            return false;
        return true;
    }

    /**
     * False while hit, dying or dead. counterAttack requires it of the attacker, so an actor in
     * those states cannot strike.
     */
    public boolean isDone()
    {
        if(guardSeed10 != GuardTable.keys[10])
            return false;
        if(state == ACTION_BEHIT || state == ACTION_DYING || state == ACTION_DEAD)
            return false;
        return true;
    }

    /**
     * render calls this after each draw with SpriteManager's report of whether the animation
     * ended. Each finish lowers hitStun. An invisible action ends its state once hitStun is 0 or
     * below, while a visible action named flash ends it only when there is no TileMap.focusObject.
     */
    private void onAnimationEnd(Action action, boolean finished)
    {
        if(guardSeed8 != GuardTable.keys[8])
            return;
        if(finished)
        {
            // hitStun is 0 right after a hit, so the first finish takes it to -1 and an invisible
            // hit animation ends on that pass.
            hitStun--;
            if(!action.isVisible() && hitStun <= 0)
                finishState();
            else
            if(action != null && action.isVisible() && action.getText() != null && action.getText().equals("flash") && TileMap.focusObject == null)
                finishState();
        }
    }

    /**
     * Rewrites the footprint in all three grid layers, with 0 in layers 0 and 2 and -1 in layer 1.
     * finishState calls it when a non-playerControlled actor finishes dying.
     */
    public void markOccupied()
    {
        if(guardSeed8 != GuardTable.keys[8])
            return;
        for(int layerIndex = 0; layerIndex < 3; layerIndex++)
        {
            int value = 0;
            if(layerIndex == 1)
                value = -1;
            TileMap.getGrid().fillRegion(BoardGrid.KIND_EMPTY, position.x, position.y, layerIndex, value, height, width, value);
        }

    }

    /**
     * The clone gets a copy of this actor's Cell for its position, so moving one moves no other.
     * It shares the actions array. spawnPoint is copied. Level, current stats, state and world
     * are not copied, so the clone starts at level 1 with base stats.
     */
    public Human copy()
    {
        if(guardSeed8 != GuardTable.keys[8])
            return null;
        Human clone = new Human();
        clone.setPosition(position.copy());
        clone.setLayer(layer);
        clone.setTypeId(typeId);
        clone.setName(name);
        clone.setExperience(experience);
        clone.setSpeechText(speechText);
        clone.setPlayerControlled(playerControlled);
        clone.setActions(actions);
        clone.setWidth(width);
        clone.setHeight(height);
        // setSpawnPoint copies its argument, so passing null would throw; the check keeps the
        // clone's spawnPoint unset instead.
        if(spawnPoint != null)
            clone.setSpawnPoint(spawnPoint);
        clone.setInvincibleTime(invincibleTime);
        clone.setBaseHp(baseHp);
        clone.setBaseMagic(baseMagic);
        clone.setBaseAttack(baseAttack);
        clone.setBaseDefence(baseDefence);
        clone.setGoldMultiplier(goldMultiplier);
        clone.setMoveSpeed(moveSpeed);
        clone.setSleeping(sleeping);
        clone.setDescription(description);
        clone.setAttackRange(attackRange);
        clone.setExtraFlag(extraFlag);
        return clone;
    }

    /**
     * Per-frame draw. The sprite is drawn first, then frame and onAnimationEnd read its result,
     * which may change state through finishState before the hp bar and label are drawn.
     */
    public void render(Graphics g, int viewX, int viewY, long now)
    {
        if(guardSeed12 != GuardTable.keys[12])
            return;
        // With no animation, stand(true) loads one through setState; otherwise the sprite layer is
        // moved to the stored frame before drawing.
        if(animation == null)
        {
            stand(true);
        } else
        {
            SpriteManager.setActionFrame(layer, animation.getCount(), frame);
        }
        if(playerControlled)
        {
            if(now - hitEffectStart > 500L)
            {
                hitEffectStart = 0L;
                hitEffect = false;
            }
        } else
        {
            // Ends retreat: with invincibleTime 800, retreating clears on the first render more
            // than 800 ms after the recovery that set invincibleStart.
            if(now - invincibleStart > invincibleTime)
            {
                invincibleStart = 0L;
                retreating = false;
            }
            if(now - lastRenderTime > 1000L)
                lastRenderTime = now;
        }
        // Keeps the view offset so checkTaiyiTrigger can convert grid coordinates to screen
        // pixels.
        offsetX = viewX;
        offsetY = viewY;
        int tileLeft = position.y * Cell.getTileWidth();
        int bodyWidth = width * Cell.getTileWidth();
        int halfWidth = bodyWidth / 2;
        // The anchor is the bottom centre of the footprint. With 16-pixel tiles, column 3, width
        // 2, row 4, height 1 and no offsets, it is (48 + 16, 64 + 16) = (64, 80).
        int anchorX = tileLeft + halfWidth + pixelX + viewX;
        int anchorY = position.x * Cell.getTileHeight() + height * Cell.getTileHeight() + pixelY + viewY;
        boolean finished = SpriteManager.drawActor(g, layer, -anchorX, -anchorY);
        frame = SpriteManager.getFrame(layer);
        onAnimationEnd(animation, finished);
        // Resets the clip to a 128 by 128 area before the overlays.
        g.setClip(0, 0, 128, 128);
        // The bar sits 18 pixels above the footprint's top-left corner, and the red fill is drawn
        // 6 pixels higher still.
        int barX = position.y * Cell.getTileWidth() + pixelX + viewX;
        int barY = position.x * Cell.getTileHeight() + pixelY - 18 + viewY;
        if(state == ACTION_BEHIT)
        {
            if(isPlayerControlled())
            {
                int barLength = 20;
                int currentHp = hp;
                int fullHp = maxHp;
                // Scales hp to a 20-pixel bar: 30 hp of 60 gives 10 pixels.
                int barWidth = currentHp * barLength / fullHp;
                g.setColor(0xfd0202);
                g.fillRect(barX, barY - 6, barWidth, 3);
            }
            if(state == ACTION_BEHIT && summon != null && playerControlled)
                summon.drawFlipped(g, viewX, viewY, now);
        }
        // Label centred on anchorX, 60 pixels above the feet, using the width of speechText in the
        // main font.
        if(typeId > 22000 && typeId < 23000)
            GameScreen.drawOutlinedText(g, speechText, anchorX - GameScreen.textWidth(GameScreen.fontMain, speechText) / 2, anchorY - 60, 0xe6e6e6, 0x464646);
    }

    public Cell getSpawnPoint()
    {
        if(guardSeed9 != GuardTable.keys[9])
            return null;
        // Returns a copy, so callers cannot move the home cell; it throws if no spawn point was
        // ever set.
        return spawnPoint.copy();
    }

    /**
     * Occupant kind 0, the only kind that attach reacts to.
     */
    public byte getKind()
    {
        if(guardSeed10 != GuardTable.keys[10])
            return 0;
        return 0;
    }

    public int getWidth()
    {
        if(guardSeed12 != GuardTable.keys[12])
            return 0;
        return width;
    }

    public byte getState()
    {
        if(guardSeed9 != GuardTable.keys[9])
            return 0;
        return state;
    }

    public String getAnimationName()
    {
        if(guardSeed13 != GuardTable.keys[13])
            return null;
        if(animation == null)
            return null;
        else
            return animation.getText();
    }

    public int getAttack()
    {
        if(guardSeed10 != GuardTable.keys[10])
            return 0;
        return attack;
    }

    public byte getFacing()
    {
        if(guardSeed8 != GuardTable.keys[8])
            return 0;
        return facing;
    }

    public Cell getPosition()
    {
        if(guardSeed9 != GuardTable.keys[9])
            return null;
        // Returns a copy, so callers cannot move the actor by editing it; code in this class reads
        // and changes position directly.
        return position.copy();
    }

    public int getHp()
    {
        if(guardSeed13 != GuardTable.keys[13])
            return 0;
        return hp;
    }

    public byte getLevel()
    {
        if(guardSeed10 != GuardTable.keys[10])
            return 0;
        return level;
    }

    public int getMaxHp()
    {
        if(guardSeed8 != GuardTable.keys[8])
            return 0;
        return maxHp;
    }

    public int getMaxMagic()
    {
        if(guardSeed13 != GuardTable.keys[13])
            return 0;
        return maxMagic;
    }

    public int getDefence()
    {
        if(guardSeed10 != GuardTable.keys[10])
            return 0;
        return defence;
    }

    public int getMagic()
    {
        if(guardSeed13 != GuardTable.keys[13])
            return 0;
        return magic;
    }

    public int getMoveSpeed()
    {
        if(guardSeed12 != GuardTable.keys[12])
            return 0;
        return moveSpeed;
    }

    public Registry getAction(int index)
    {
        if(guardSeed12 != GuardTable.keys[12])
            return null;
        return actions[index];
    }

    /**
     * The first call draws a serial and keeps it, so spawn writes the same value in both of its
     * triples.
     */
    public int getSerial()
    {
        if(guardSeed9 != GuardTable.keys[9])
            return 0;
        if(serial == 0)
            serial = GameState.nextSeed();
        return serial;
    }

    public Mover getAttacker()
    {
        if(guardSeed11 != GuardTable.keys[11])
            return null;
        return attacker;
    }

    public int getTypeId()
    {
        if(guardSeed9 != GuardTable.keys[9])
            return 0;
        return typeId;
    }

    public int getInvincibleTime()
    {
        if(guardSeed8 != GuardTable.keys[8])
            return 0;
        return invincibleTime;
    }

    public int getBaseAttack()
    {
        if(guardSeed12 != GuardTable.keys[12])
            return 0;
        return baseAttack;
    }

    public int getBaseHp()
    {
        if(guardSeed10 != GuardTable.keys[10])
            return 0;
        return baseHp;
    }

    public int getBaseDefence()
    {
        if(guardSeed10 != GuardTable.keys[10])
            return 0;
        return baseDefence;
    }

    public int getBaseMagic()
    {
        if(guardSeed11 != GuardTable.keys[11])
            return 0;
        return baseMagic;
    }

    public String getName()
    {
        if(guardSeed12 != GuardTable.keys[12])
            return null;
        return name;
    }

    public int getExperience()
    {
        if(guardSeed8 != GuardTable.keys[8])
            return 0;
        return experience;
    }

    public String getDescription()
    {
        if(guardSeed13 != GuardTable.keys[13])
            return null;
        return description;
    }

    public String getSpeechText()
    {
        if(guardSeed12 != GuardTable.keys[12])
            return null;
        return speechText;
    }

    public int getPixelX()
    {
        if(guardSeed9 != GuardTable.keys[9])
            return 0;
        return pixelX;
    }

    public int getPixelY()
    {
        if(guardSeed11 != GuardTable.keys[11])
            return 0;
        return pixelY;
    }

    private byte randomFacing()
    {
        if(guardSeed13 != GuardTable.keys[13])
            return 0;
        // nextInt % 8 lies in -7 to 7, so Math.abs gives a facing from 0 to 7.
        return (byte)Math.abs(GameState.random.nextInt() % 8);
    }

    public int getHeight()
    {
        if(guardSeed13 != GuardTable.keys[13])
            return 0;
        return height;
    }

    public int getAttackRange()
    {
        if(guardSeed12 != GuardTable.keys[12])
            return 0;
        return attackRange;
    }

    public int getWalkStep()
    {
        if(guardSeed11 != GuardTable.keys[11])
            return 0;
        return moveSpeed;
    }

    /**
     * Quest marker status for this type id. It returns 1 if any quest from findRecordsByStatus can
     * complete now, 3 if there are such quests but none can, 2 if only pending quests exist, and 0
     * otherwise.
     */
    private byte getNearbyStatus()
    {
        if(guardSeed12 != GuardTable.keys[12])
            return 0;
        Vector vector = TaskFilter.findRecordsByStatus(typeId);
        if(!vector.isEmpty())
        {
            for(int i = 0; i < vector.size(); i++)
                if(TaskRegistry.canComplete(((QuestInfo)vector.elementAt(i)).getId()))
                    return 1;

            return 3;
        }
        vector = TaskFilter.findPendingRecords(typeId);
        if(!vector.isEmpty())
            return 2;
        return 0;
    }

    /**
     * Probe used by the AI. It positions the action, then runs the scan chosen by its frame with
     * apply false, so nothing is struck and no state changes. Frame 0 uses the directional band, 1
     * the square range and 3 the facing band; any other frame returns false.
     */
    public boolean tryActionAt(String script, byte direction, int posX, int posY)
    {
        if(guardSeed10 != GuardTable.keys[10])
            return false;
        // The registry for the direction must exist and hold an action for the script, since the
        // result is used without a check.
        Action action = getAction(direction).find(script);
        action.setPos(posX, posY);
        switch(action.getFrame())
        {
        case 0:
            if(attackAlongDirection(script, false, action, direction))
                return true;
            break;

        case 1:
            if(checkRangeAttack(script, false, action))
                return true;
            break;

        case 3:
            if(attackAreaByFacing(script, false, action))
                return true;
            break;

        default:
            return false;
        }
        return false;
    }

    /**
     * Both distances must be strictly below attackRange: with range 3, a target up to 2 cells off
     * on each axis is near.
     */
    private boolean isNear(Human target)
    {
        if(guardSeed10 != GuardTable.keys[10])
            return false;
        if(Math.abs(position.y - target.getPosition().y) < attackRange && Math.abs(position.x - target.getPosition().x) < attackRange)
            return true;
        else
            return false;
    }

    /**
     * Sets standing and facing right and drops the animation without going through setState, so
     * the next render calls stand(true) to load one.
     */
    public void resetState()
    {
        if(guardSeed12 != GuardTable.keys[12])
            return;
        state = ACTION_STAND;
        facing = FACE_RIGHT;
        animation = null;
    }

    public boolean isRetreating()
    {
        if(guardSeed9 != GuardTable.keys[9])
            return false;
        return retreating;
    }

    public void setPlayerControlled(boolean controlled)
    {
        if(guardSeed12 != GuardTable.keys[12])
            return;
        playerControlled = controlled;
    }

    public boolean isPlayerControlled()
    {
        if(guardSeed10 != GuardTable.keys[10])
            return false;
        return playerControlled;
    }

    public boolean isSleeping()
    {
        if(guardSeed9 != GuardTable.keys[9])
            return false;
        return sleeping;
    }

    public void setSleeping(boolean asleep)
    {
        if(guardSeed12 != GuardTable.keys[12])
            return;
        sleeping = asleep;
    }

    /**
     * Enters the appears state, then writes this actor into the grid over its footprint through
     * applyPlacements. The occupant triple is typeId, 1 and the serial; the marker triple is -1, 1
     * and the serial.
     */
    public void spawn()
    {
        if(guardSeed9 != GuardTable.keys[9])
            return;
        setState("appears", ACTION_APPEARS, facing);
        int placedType = typeId;
        int placedFlag = 1;
        int placedSerial = getSerial();
        int markerType = -1;
        int markerFlag = 1;
        int markerSerial = getSerial();
        int occupantValues[] = new int[3];
        occupantValues[0] = placedType;
        occupantValues[1] = placedFlag;
        occupantValues[2] = placedSerial;
        int markerValues[] = new int[3];
        markerValues[0] = markerType;
        markerValues[1] = markerFlag;
        markerValues[2] = markerSerial;
        TileMap.getGrid().applyPlacements(BoardGrid.KIND_EMPTY, position, height, width, occupantValues, markerValues);
    }

    /**
     * Applies a hit from source. Damage is the negated sum of amount and bonus, but always at
     * least 1 point: amount 7 with bonus 0 takes 7 hp, and amount 0 still takes 1. Reaching 0 hp
     * or less starts dying; otherwise the hit state begins.
     */
    public void notifyChange(Mover source, String script, int amount, int bonus)
    {
        if(guardSeed10 != GuardTable.keys[10])
            return;
        // Actors of type 22001 to 22999 ignore hits entirely.
        if(typeId > 22000 && typeId < 23000)
            return;
        blocked = false;
        // A fresh hit restarts hitStun at 0, so isAlive reports this actor as not alive until its
        // hit animation has looped.
        hitStun = 0;
        attacker = source;
        damage = -(amount + bonus);
        if(damage >= 0)
            damage = -1;
        hp += damage;
        if(hp <= 0)
        {
            die();
            return;
        } else
        {
            setState("behit", ACTION_BEHIT, facing);
            return;
        }
    }

    /**
     * Strikes one target: checks both sides, enters the chop state, works out damage for the
     * script and calls the target's notifyChange. The cast to Human on the chop path needs the
     * target to be a Human.
     */
    private void counterAttack(String script, Mover target)
    {
        if(guardSeed10 != GuardTable.keys[10])
            return;
        // After one strike the target is in the hit state with hitStun 0, which isAlive rejects.
        // So a scan that reaches several cells of the same target strikes it only once.
        if(target == null || !target.isAlive() || !isDone())
            return;
        // The attacker enters the chop state before damage is worked out, so the script must have
        // an action in the registry for the current facing.
        setState(script, ACTION_CHOPAT, facing);
        int amount = 0;
        int bonus = 0;
        if(script.equals("chopat"))
        {
            // A chop on a 23001 target whose facing points back at this actor's facing, as
            // isNearFacing decides, deals amount 0. notifyChange still takes 1 hp.
            if(target.getTypeId() == 23001 && isNearFacing(((Human)target).getFacing(), facing))
            {
                amount = 0;
                bonus = 0;
            } else
            {
                // Example: attack 20 against defence 8, attacker level 3 against target level 1,
                // gives 12 × 12 / 10 = 14. If the target is 10 or more levels higher the result
                // drops to 0 or below and is raised to 1.
                amount = (attack - ((Human)target).getDefence()) * ((level - ((Human)target).getLevel()) + 10) / 10;
                if(amount <= 0)
                    amount = 1;
                // For amounts of 10 or more, a bonus of nextInt % (amount / 10) is added. Java's
                // remainder keeps the sign of nextInt, so amount 35 adds -2 to 2, and any amount
                // from 10 to 19 adds 0.
                if(amount / 10 > 0)
                    bonus = GameState.random.nextInt() % (amount / 10);
            }
        } else
        if(script.equals("lieyan"))
            amount = attack + 5 * level;
        else
        if(script.equals("xuanwu"))
            amount = attack + 10 * level;
        else
        if(script.equals("taiyi"))
            amount = attack + 15 * level;
        else
        if(script.equals("wushang"))
        {
            // wushang drains all magic before its damage is set.
            magic = 0;
            amount = attack + 20 * level;
        }
        // The target receives the script of the action setState just loaded.
        target.notifyChange(this, animation.getScript(), amount, bonus);
    }

    /**
     * Starts an attack for real. It refuses while hit, chopping, dying or dead, enters the chop
     * state, then runs the scan for the action's frame with apply true. Frame 0 strikes along the
     * current facing and 1 strikes the square range; other frames only play the animation.
     */
    public void performAttack(String script, int posX, int posY)
    {
        if(guardSeed11 != GuardTable.keys[11])
            return;
        if(state == ACTION_BEHIT || state == ACTION_CHOPAT || state == ACTION_DYING || state == ACTION_DEAD)
            return;
        setState(script, ACTION_CHOPAT, facing);
        // The Y position set here adds to the action's delay to form the scan's reach.
        animation.setPos(posX, posY);
        switch(animation.getFrame())
        {
        case 0:
            attackAlongDirection(script, true, animation, facing);
            break;

        case 1:
            checkRangeAttack(script, true, animation);
            break;

        default:
            break;
        }
    }

    /**
     * Same as performAttack with the action positioned at (0, 0).
     */
    public void playAnimation(String script)
    {
        if(guardSeed9 != GuardTable.keys[9])
            return;
        performAttack(script, 0, 0);
    }

    /**
     * Collision only matters for actors that are not player-controlled and are idle enough,
     * against occupants of kind 0. An occupant with a type id above 23000 chops at the hero at
     * most once per 3000 ms, timed by this actor's lastChopTime. Otherwise GameState.npcId takes
     * the occupant's type id.
     */
    public void attach(Occupant other)
    {
        if(guardSeed12 != GuardTable.keys[12])
            return;
        if(other == null)
        {
            System.out.println("class:Human: collision is null");
            return;
        }
        if(state == ACTION_BEHIT || state == ACTION_CHOPAT || state == ACTION_DYING || state == ACTION_DEAD)
            return;
        // Only kind 0 gets past this test.
        if(playerControlled || other.getKind() == 1 || other.getKind() != 0)
            return;
        if(other.getTypeId() > 23000)
        {
            // The occupant, cast to Human, chops at the hero; the cast needs the occupant to be a
            // Human.
            if(System.currentTimeMillis() - lastChopTime > 3000L)
            {
                ((Human)other).counterAttack("chopat", GameState.getHero());
                lastChopTime = System.currentTimeMillis();
            }
        } else
        {
            // Any other occupant becomes GameState.npcId, and this actor stops to stand.
            GameState.npcId = other.getTypeId();
            idle();
        }
    }

    public void onDeath()
    {
        if(guardSeed11 != GuardTable.keys[11])
            return;
        // Every typeId takes the default branch into the dying state.
        switch(typeId)
        {
        default:
            setState("dying", ACTION_DYING, facing);
            return;
        }
    }

    public void die()
    {
        if(guardSeed9 != GuardTable.keys[9])
            return;
        // A dead actor stays dead. Otherwise dying starts, and finishState turns it to dead when
        // that animation ends.
        if(state != ACTION_DEAD)
            setState("dying", ACTION_DYING, facing);
    }

    public void faint()
    {
        if(guardSeed10 != GuardTable.keys[10])
            return;
        // A dead actor cannot faint; any other state switches to the faint action.
        if(state != ACTION_DEAD)
            setState("faint", ACTION_FAINT, facing);
    }

    public void restoreHp()
    {
        if(guardSeed9 != GuardTable.keys[9])
            return;
        // Adds 50 capped at maxHp: 80 of 100 becomes 100.
        hp += 50;
        if(hp > maxHp)
            hp = maxHp;
    }

    public void stand(boolean force)
    {
        if(guardSeed8 != GuardTable.keys[8])
            return;
        // Without force, an actor that is hit, chopping, dying or dead keeps its current
        // animation.
        if(!force && (state == ACTION_DYING || state == ACTION_DEAD || state == ACTION_BEHIT || state == ACTION_CHOPAT))
            return;
        // Standing a non-playerControlled actor also sets GameScreen.requestedAction to 4.
        if(!playerControlled)
            GameScreen.requestedAction = 4;
        setState("stand", ACTION_STAND, facing);
    }

    public void idle()
    {
        if(guardSeed8 != GuardTable.keys[8])
            return;
        stand(false);
    }

    public boolean tryWalk(byte direction)
    {
        if(guardSeed8 != GuardTable.keys[8])
            return false;
        return moveOneStep(direction, true);
    }

    /**
     * Takes one step of moveSpeed pixels in the given direction. It changes the pixel offset, then
     * carries it into the cell, then rewrites the grid footprint.
     */
    private boolean moveOneStep(byte direction, boolean checkObstacles)
    {
        if(guardSeed8 != GuardTable.keys[8])
            return false;
        // Walking is refused while being hit, attacking, dying or dead. finishState relies
        // on this and sets the stand state before it steps.
        if(state == ACTION_BEHIT || state == ACTION_CHOPAT || state == ACTION_DYING || state == ACTION_DEAD)
            return false;
        // Any non-zero result from checkMove counts as blocked.
        byte obstacle = 0;
        setState("walk", ACTION_WALK, direction);
        // Reloads the walk action for the facing even when setState changed nothing.
        animation = getAction(facing).find("walk");
        if(checkObstacles)
            obstacle = TileMap.getGrid().checkMove(this, direction, position, width, height, 1);
        // When blocked, a playerControlled actor turns 90 degrees through turnAround and starts
        // the waiting period that moveToward honours; the step itself is lost.
        if(obstacle != 0)
        {
            if(playerControlled)
            {
                turnAround();
                waiting = true;
                waitCounter = 0;
            }
            return false;
        }
        // Diagonals add moveSpeed on both axes, so a diagonal step covers more ground than a
        // straight one.
        switch(facing)
        {
        case 0:
            if(obstacle == 0)
                pixelX += moveSpeed;
            break;

        case 1:
            if(obstacle == 0)
            {
                pixelX += moveSpeed;
                pixelY -= moveSpeed;
            }
            break;

        case 2:
            if(obstacle == 0)
                pixelY -= moveSpeed;
            break;

        case 3:
            if(obstacle == 0)
            {
                pixelX -= moveSpeed;
                pixelY -= moveSpeed;
            }
            break;

        case 4:
            if(obstacle == 0)
                pixelX -= moveSpeed;
            break;

        case 5:
            if(obstacle == 0)
            {
                pixelX -= moveSpeed;
                pixelY += moveSpeed;
            }
            break;

        case 6:
            if(obstacle == 0)
                pixelY += moveSpeed;
            break;

        case 7:
            if(obstacle == 0)
            {
                pixelX += moveSpeed;
                pixelY += moveSpeed;
            }
            break;
        }
        // Passed to moveByOffset, which writes back the wrapped offsets.
        int offsets[] = new int[2];
        offsets[0] = pixelX;
        offsets[1] = pixelY;
        Cell previous = moveByOffset(position, offsets);
        // lastPosition changes only when the cell changes, which is what makes updateOccupancy
        // move the footprint.
        if(previous != null)
            lastPosition = previous;
        pixelX = offsets[0];
        pixelY = offsets[1];
        updateOccupancy();
        return true;
    }

    // True when the other facing points back toward this one, within one step either side.
    private boolean isNearFacing(byte direction, byte otherFacing)
    {
        if(guardSeed8 != GuardTable.keys[8])
            return false;
        // Example: direction 2 gives 5, 7 and 6, so another facing of 5, 6 or 7 matches.
        byte clockwise = (byte)(direction + 3);
        byte counterClockwise = (byte)(direction - 3);
        byte opposite = (byte)(direction - 4);
        if(clockwise > 7)
            clockwise -= 8;
        if(counterClockwise < 0)
            counterClockwise += 8;
        if(opposite < 0)
            opposite += 8;
        if(otherFacing != clockwise && otherFacing != counterClockwise && otherFacing != opposite)
            return false;
        else
            return true;
    }

    /**
     * Zeroes the position of the script's action in each registry. The loop returns at the first
     * empty slot, so slots after a null are not touched.
     */
    public void resetActionFrames(String script)
    {
        if(guardSeed9 != GuardTable.keys[9])
            return;
        for(int i = 0; i < actions.length; i++)
        {
            Registry registry = actions[i];
            if(registry == null)
                return;
            Action action = registry.find(script);
            if(action != null)
                action.setPos(0, 0);
        }

    }

    /**
     * Maps where the target cell lies relative to position to a facing: a larger column is right
     * and a smaller row is up. A target one row up and one column right gives 1, up-right. A
     * target on this very cell keeps the current facing.
     */
    public byte directionTo(Cell target)
    {
        if(guardSeed13 != GuardTable.keys[13])
            return 0;
        if(target.y > position.y && target.x < position.x)
            return 1;
        if(target.y > position.y && target.x == position.x)
            return 0;
        if(target.y > position.y && target.x > position.x)
            return 7;
        if(target.y == position.y && target.x > position.x)
            return 6;
        if(target.y < position.y && target.x > position.x)
            return 5;
        if(target.y < position.y && target.x == position.x)
            return 4;
        if(target.y < position.y && target.x < position.x)
            return 3;
        if(target.y == position.y && target.x < position.x)
            return 2;
        else
            return facing;
    }

    public void setWorld(GameState state)
    {
        if(guardSeed10 != GuardTable.keys[10])
            return;
        world = state;
    }

    public void setLayer(byte value)
    {
        if(guardSeed10 != GuardTable.keys[10])
            return;
        layer = value;
    }

    public void setSpawnPoint(Cell cell)
    {
        if(guardSeed11 != GuardTable.keys[11])
            return;
        spawnPoint = cell.copy();
    }

    public void setWidth(int value)
    {
        if(guardSeed9 != GuardTable.keys[9])
            return;
        width = value;
    }

    public void setAttack(int value)
    {
        if(guardSeed9 != GuardTable.keys[9])
            return;
        attack = value;
    }

    public void setFacing(byte value)
    {
        if(guardSeed11 != GuardTable.keys[11])
            return;
        facing = value;
    }

    public void setPosition(Cell cell)
    {
        if(guardSeed8 != GuardTable.keys[8])
            return;
        // Takes the given cell itself, not a copy, and resets lastPosition so the next
        // updateOccupancy sees no move. The grid is not rewritten here.
        position = cell;
        lastPosition = position.copy();
    }

    public void setHp(int value)
    {
        if(guardSeed8 != GuardTable.keys[8])
            return;
        hp = value;
        // Capped at maxHp, so maxHp must be set first; values below 0 are kept as given.
        if(hp > maxHp)
            hp = maxHp;
    }

    /**
     * Recomputes every current stat from the base values and refills hp and magic. Base hp 100 at
     * level 4 gives maxHp 190, and magic, attack and defence gain 15, 6 and 3. Call it after the
     * setBase methods, since each of those overwrites the current value.
     */
    public void setLevel(byte value)
    {
        if(guardSeed10 != GuardTable.keys[10])
            return;
        level = value;
        maxHp = baseHp + 30 * (level - 1);
        hp = maxHp;
        maxMagic = baseMagic + 5 * (level - 1);
        magic = maxMagic;
        attack = baseAttack + 2 * (level - 1);
        defence = baseDefence + level - 1;
    }

    public void setMaxHp(int value)
    {
        if(guardSeed13 != GuardTable.keys[13])
            return;
        maxHp = value;
    }

    public void setMaxMagic(int value)
    {
        if(guardSeed12 != GuardTable.keys[12])
            return;
        maxMagic = value;
    }

    public void setDefence(int value)
    {
        if(guardSeed13 != GuardTable.keys[13])
            return;
        defence = value;
    }

    public void setMagic(int value)
    {
        if(guardSeed10 != GuardTable.keys[10])
            return;
        magic = value;
        // Capped at maxMagic, so maxMagic must be set first.
        if(magic > maxMagic)
            magic = maxMagic;
    }

    public void setActions(Registry registries[])
    {
        if(guardSeed11 != GuardTable.keys[11])
            return;
        actions = registries;
    }

    public void initActions(int count)
    {
        if(guardSeed9 != GuardTable.keys[9])
            return;
        // Eight empty slots, one per facing 0 to 7, which addAction fills by each registry's
        // count.
        actions = new Registry[8];
    }

    public void setTypeId(int value)
    {
        if(guardSeed11 != GuardTable.keys[11])
            return;
        typeId = value;
    }

    public void setInvincibleTime(int value)
    {
        if(guardSeed11 != GuardTable.keys[11])
            return;
        invincibleTime = value;
    }

    public void setBaseAttack(int value)
    {
        if(guardSeed12 != GuardTable.keys[12])
            return;
        baseAttack = value;
        // Also resets current attack to the base, so level bonuses need a later setLevel.
        attack = baseAttack;
    }

    public void setGoldMultiplier(int value)
    {
        if(guardSeed12 != GuardTable.keys[12])
            return;
        goldMultiplier = value;
    }

    public void setBaseHp(int value)
    {
        if(guardSeed10 != GuardTable.keys[10])
            return;
        // Resets both hp and maxHp to the base.
        baseHp = value;
        hp = baseHp;
        maxHp = baseHp;
    }

    public void setBaseDefence(int value)
    {
        if(guardSeed10 != GuardTable.keys[10])
            return;
        baseDefence = value;
        defence = baseDefence;
    }

    public void setBaseMagic(int value)
    {
        if(guardSeed11 != GuardTable.keys[11])
            return;
        // Resets both magic and maxMagic to the base.
        baseMagic = value;
        magic = baseMagic;
        maxMagic = baseMagic;
    }

    public void setName(String name)
    {
        if(guardSeed13 != GuardTable.keys[13])
            return;
        this.name = name;
    }

    public void setExperience(int value)
    {
        if(guardSeed11 != GuardTable.keys[11])
            return;
        experience = value;
    }

    public void setDescription(String description)
    {
        if(guardSeed9 != GuardTable.keys[9])
            return;
        this.description = description;
    }

    public void setSpeechText(String speechText)
    {
        if(guardSeed13 != GuardTable.keys[13])
            return;
        this.speechText = speechText;
    }

    public void setExtraFlag(int value)
    {
        if(guardSeed8 != GuardTable.keys[8])
            return;
        extraFlag = value;
    }

    public void setHeight(int value)
    {
        if(guardSeed13 != GuardTable.keys[13])
            return;
        height = value;
    }

    public void setAttackRange(int value)
    {
        if(guardSeed13 != GuardTable.keys[13])
            return;
        attackRange = value;
    }

    public void setMoveSpeed(int value)
    {
        if(guardSeed10 != GuardTable.keys[10])
            return;
        moveSpeed = value;
    }

    /**
     * Probes and walks downward. Chops are limited to one per 4000 ms. It walks only while the
     * target is more than 6 rows below.
     */
    private void attackIfInRange(Human target)
    {
        if(guardSeed10 != GuardTable.keys[10])
            return;
        // Nothing happens unless the target's column is beyond 4.
        if(target.getPosition().y > 4)
            if(tryActionAt("chopat", FACE_DOWN, 0, 0))
            {
                if(System.currentTimeMillis() - lastChopTime > 4000L)
                {
                    counterAttack("chopat", target);
                    lastChopTime = System.currentTimeMillis();
                } else
                if(target.getPosition().x - position.x > 6)
                    tryWalk(FACE_DOWN);
                else
                    idle();
            } else
            if(target.getPosition().x - position.x > 6)
                tryWalk(FACE_DOWN);
            else
                idle();
    }

    /**
     * Chops when a probe toward the target lands and more than 5000 ms have passed since the last
     * chop. In every other case it stands, forced even out of a busy state.
     */
    private void chooseAttack(Human target)
    {
        if(guardSeed12 != GuardTable.keys[12])
            return;
        byte direction = directionTo(target.getPosition());
        if(tryActionAt("chopat", direction, 0, 0))
        {
            if(System.currentTimeMillis() - lastChopTime > 5000L)
            {
                facing = direction;
                counterAttack("chopat", target);
                lastChopTime = System.currentTimeMillis();
            } else
            {
                stand(true);
            }
        } else
        {
            stand(true);
        }
    }

    /**
     * Same rule as chooseAttack: a landing probe and a 5000 ms gap give a chop, and anything else
     * forces a stand.
     */
    private void attackTarget(Human target)
    {
        if(guardSeed10 != GuardTable.keys[10])
            return;
        byte direction = directionTo(target.getPosition());
        if(tryActionAt("chopat", direction, 0, 0))
        {
            if(System.currentTimeMillis() - lastChopTime > 5000L)
            {
                facing = direction;
                counterAttack("chopat", target);
                lastChopTime = System.currentTimeMillis();
            } else
            {
                stand(true);
            }
        } else
        {
            stand(true);
        }
    }

    /**
     * Within attackRange, a landing probe and a gap of more than 2000 ms lead to a chop on a 50
     * percent roll; every other case turns toward the target and idles. Out of range it wanders
     * within 3 cells of spawnPoint.
     */
    private void attackCautious(Human target)
    {
        if(guardSeed10 != GuardTable.keys[10])
            return;
        byte direction = directionTo(target.getPosition());
        if(isNear(target))
        {
            if(tryActionAt("chopat", direction, 0, 0))
            {
                if(System.currentTimeMillis() - lastChopTime > 2000L)
                {
                    // Math.abs(nextInt % 100) lies in 0 to 99, so values below 50 are half the
                    // range.
                    if(Math.abs(GameState.random.nextInt() % 100) < 50)
                    {
                        facing = direction;
                        counterAttack("chopat", target);
                        lastChopTime = System.currentTimeMillis();
                    } else
                    {
                        setFacingAndIdle(direction);
                    }
                } else
                {
                    setFacingAndIdle(direction);
                }
            } else
            {
                setFacingAndIdle(direction);
            }
        } else
            moveOneStep(computeFacingToward(3), true);
    }

    private void setFacingAndIdle(byte direction)
    {
        if(guardSeed8 != GuardTable.keys[8])
            return;
        facing = direction;
        idle();
    }

    /**
     * Picks the next wander direction. Blocked ahead, it heads home. Inside a square of the given
     * radius around spawnPoint it keeps its facing, or picks a random one when standing exactly on
     * spawnPoint; outside, it heads home. With radius 3, an actor 2 rows off keeps its facing and
     * one 3 rows off turns home.
     */
    private byte computeFacingToward(int radius)
    {
        if(guardSeed8 != GuardTable.keys[8])
            return 0;
        if(TileMap.getGrid().checkMove(this, facing, position, width, height, 1) != 0)
            return directionTo(spawnPoint);
        if(Math.abs(position.x - spawnPoint.x) < radius && Math.abs(position.y - spawnPoint.y) < radius)
            if(position.x - spawnPoint.x == 0 && position.y - spawnPoint.y == 0)
            {
                blocked = false;
                return randomFacing();
            } else
            {
                return facing;
            }
        else
            return directionTo(spawnPoint);
    }

    /**
     * In range, a landing probe and a gap of more than 2000 ms give a chop; otherwise it pursues
     * through moveToward on a 12-cell leash. Out of range it wanders within 5 cells of spawnPoint.
     */
    private void attackWithDelay(Human target)
    {
        if(guardSeed9 != GuardTable.keys[9])
            return;
        byte direction = directionTo(target.getPosition());
        if(isNear(target))
            if(tryActionAt("chopat", direction, 0, 0))
            {
                if(System.currentTimeMillis() - lastChopTime > 2000L)
                {
                    facing = direction;
                    counterAttack("chopat", target);
                    lastChopTime = System.currentTimeMillis();
                    blocked = false;
                } else
                {
                    moveToward(direction, 12);
                }
            } else
            {
                moveToward(direction, 12);
            }
        else
            moveOneStep(computeFacingToward(5), true);
    }

    /**
     * Like attackWithDelay but with no time gap: every landing probe in range chops.
     */
    private void attackQuick(Human target)
    {
        if(guardSeed12 != GuardTable.keys[12])
            return;
        byte direction = directionTo(target.getPosition());
        if(isNear(target))
            if(tryActionAt("chopat", direction, 0, 0))
            {
                facing = direction;
                counterAttack("chopat", target);
                lastChopTime = System.currentTimeMillis();
                blocked = false;
            } else
            {
                moveToward(direction, 12);
            }
        else
            moveOneStep(computeFacingToward(5), true);
    }

    public void update()
    {
        if(guardSeed10 != GuardTable.keys[10])
            return;
        // A dying actor does nothing here until finishState makes it dead.
        if(state == ACTION_DYING)
            return;
        // While GameState.gameOver is set, each non-playerControlled actor walks along its facing
        // as long as soundOn is false. The first one facing an obstacle idles, clears gameOver and
        // sets soundOn, which stops the walking of the rest.
        if(!playerControlled && GameState.gameOver)
        {
            if(!GameState.soundOn)
                tryWalk(facing);
            if(TileMap.getGrid().checkMove(this, facing, position, width, height, 1) != 0)
            {
                idle();
                GameState.gameOver = false;
                GameState.soundOn = true;
            }
            return;
        }
        // The AI below runs only for playerControlled actors that are not busy.
        if(!playerControlled)
            return;
        if(state == ACTION_DEAD || state == ACTION_DYING || state == ACTION_BEHIT || state == ACTION_CHOPAT)
            return;
        // If the hero is dead or dying, the actor just stands.
        if(GameState.getHero().getState() == 5 || GameState.getHero().getState() == 4)
        {
            idle();
            return;
        }
        // Only 23001, 23002 and 23003 have routines; any other type stays as it is.
        switch(typeId)
        {
        default:
            break;

        case 23001:
            turnAndAct();
            return;

        case 23002:
            attackCautious(GameState.getHero());
            return;

        case 23003:
            attackWithDelay(GameState.getHero());
            return;
        }
    }

    /**
     * Patrols sideways. Up-right, down-right and down collapse to right, and up-left, down-left
     * and up collapse to left. The actor reverses when blocked or when it is 6 or more columns
     * from spawnPoint.
     */
    private void turnAndAct()
    {
        if(guardSeed8 != GuardTable.keys[8])
            return;
        if(facing == FACE_UP_RIGHT || facing == FACE_DOWN_RIGHT || facing == FACE_DOWN)
            facing = FACE_RIGHT;
        else
        if(facing == FACE_UP_LEFT || facing == FACE_DOWN_LEFT || facing == FACE_UP)
            facing = FACE_LEFT;
        byte direction = facing;
        if(TileMap.getGrid().checkMove(this, facing, position, width, height, 1) != 0 || Math.abs(position.y - spawnPoint.y) >= 6)
            if(facing == FACE_RIGHT)
                direction = 4;
            else
            if(facing == FACE_LEFT)
                direction = 0;
        moveOneStep(direction, true);
    }

    /**
     * Steers and walks one step. When not waiting, it heads home once 12 or more cells from
     * spawnPoint on either axis with leash 12, and keeps heading home while blocked is set. A
     * leash of 0 or less turns that test off.
     */
    private void moveToward(byte direction, int leash)
    {
        if(guardSeed12 != GuardTable.keys[12])
            return;
        if(!waiting)
        {
            if(leash > 0 && (Math.abs(position.x - spawnPoint.x) >= leash || Math.abs(position.y - spawnPoint.y) >= leash))
            {
                facing = directionTo(spawnPoint);
                blocked = true;
            } else
            if(blocked)
                facing = directionTo(spawnPoint);
            else
                facing = direction;
        } else
        if(waitCounter >= waitLimit)
        {
            waitCounter = 0;
            waiting = false;
        } else
        {
            waitCounter++;
        }
        tryWalk(facing);
    }

    /**
     * Turns 90 degrees clockwise on screen: 0 and 7 go down, 1 and 2 go right, 3 and 4 go up, and
     * 5 and 6 go left.
     */
    private void turnAround()
    {
        if(guardSeed13 != GuardTable.keys[13])
            return;
        switch(facing)
        {
        default:
            break;

        case 0:
        case 7:
            facing = FACE_DOWN;
            break;

        case 1:
        case 2:
            facing = FACE_RIGHT;
            break;

        case 3:
        case 4:
            facing = FACE_UP;
            break;

        case 5:
        case 6:
            facing = FACE_LEFT;
            break;
        }
    }

    /**
     * Runs when render reports the current animation finished. It clears summon, then moves on
     * from the state that just ended.
     */
    private void finishState()
    {
        if(guardSeed9 != GuardTable.keys[9])
            return;
        summon = null;
        switch(state)
        {
        // After a chop, a 23001 actor reverses a right or left facing and steps that way, keeping
        // any other facing. Every other type stands.
        case 2:
            if(typeId == 23001)
            {
                byte direction = facing;
                if(facing == FACE_RIGHT)
                    direction = 4;
                else
                if(facing == FACE_LEFT)
                    direction = 0;
                state = ACTION_STAND;
                moveOneStep(direction, true);
                break;
            }
            stand(true);
            break;

        // While a TileMap.focusObject exists, the hit state does not end. With hp left, a
        // playerControlled actor stands with the 500 ms hit effect, and any other actor stands and
        // starts the retreat timer that render checks.
        case 3:
            if(TileMap.focusObject != null)
                return;
            if(hp > 0)
            {
                if(playerControlled)
                {
                    stand(true);
                    hitEffect = true;
                    hitEffectStart = System.currentTimeMillis();
                    break;
                }
                stand(true);
                retreating = true;
                invincibleStart = System.currentTimeMillis();
            }
            break;

        case 4:
            // ACTION_DEAD is set first so that die and faint no longer fire and the busy-state
            // checks keep the actor idle.
            state = ACTION_DEAD;
            // Rewards and drops apply only to playerControlled actors.
            if(playerControlled)
            {
                animation = null;
                world.removeRole(this, true);
                // Experience shrinks as the hero outlevels the actor. Hero level 3, actor level 2
                // and multiplier 4 give 2 × 4 × 4 / 5 = 6, and a hero 5 or more levels higher gets
                // the floor of 1.
                int reward = level * goldMultiplier * (5 - (GameState.getHero().getLevel() - level)) / 5;
                if(reward <= 0)
                    reward = 1;
                GameState.experience += reward;
                int power = GameState.randomizeLevel(level);
                // Gold is 5 per level plus nextInt % level, which may be negative: level 3 yields
                // 13 to 17.
                int gold = 5 * level + GameState.random.nextInt() % level;
                GameState.gold += gold;
                Object dropped = null;
                animation = null;
                world.removeRole(this, true);
                // Each dropped id becomes one item carrying the rolled power and slots for this
                // level, collected in GameState.removedItems.
                int itemIds[] = TaskPicker.pickDropIds(typeId);
                if(itemIds != null)
                {
                    for(int index = 0; index < itemIds.length; index++)
                    {
                        Actor item = GameState.createItem(itemIds[index]);
                        item.setCount(1);
                        item.setPower(power);
                        item.rollSlots(level);
                        GameState.removedItems.addElement(item);
                    }

                    GameState.lastKind = 0;
                }
                TaskRegistry.advanceStep(typeId);
                break;
            }
            // Any other actor loses its animation, sets the current kind to 9 and has its
            // footprint rewritten by markOccupied.
            animation = null;
            GameState.setCurrentKind((byte)9);
            markOccupied();
            break;

        case 5:
            break;

        // After a block, neighbouring cells are marked and state becomes 7, which has no case
        // here, so the next finish stands the actor up.
        case 6:
            TileMap.getGrid().markNeighbors(position, height, width);
            state = 7;
            break;

        // Once the appears animation ends, the actor stands.
        case 8:
            stand(true);
            break;

        default:
            stand(true);
            break;
        }
    }

    /**
     * Loads the action for a script. With an animation already set, it switches only if state or
     * facing differ, so repeating the current state keeps the frame running and a new script with
     * the same state and facing keeps the old action. Without an animation it always loads. The
     * registry for newFacing must hold the script.
     */
    public void setState(String script, byte newState, byte newFacing)
    {
        if(guardSeed11 != GuardTable.keys[11])
            return;
        if(animation != null)
        {
            // The snapshot is taken on every call, even when nothing switches.
            prevAnimation = new Action(animation);
            if(facing != newFacing || state != newState)
            {
                frame = 0;
                prevState = state;
                prevFacing = facing;
                state = newState;
                facing = newFacing;
                animation = getAction(newFacing).find(script);
                // Names the action with the script, which getAnimationName and the flash check in
                // onAnimationEnd read.
                animation.setText(script);
                SpriteManager.setAction(layer, animation.getCount());
            }
        } else
        {
            state = newState;
            facing = newFacing;
            animation = getAction(newFacing).find(script);
            animation.setText(script);
            SpriteManager.setAction(layer, animation.getCount());
        }
    }

    /**
     * Carries pixel overflow into the cell, changing the given cell in place. pixelX above the
     * tile width moves one column right and resets to 0; below 0 it moves one column left and
     * resets to the tile width. Rows work the same with pixelY. Returns the cell before the move,
     * or null if nothing moved.
     */
    public Cell moveByOffset(Cell cell, int offsets[])
    {
        if(guardSeed12 != GuardTable.keys[12])
            return null;
        boolean moved = false;
        Cell previous = cell.copy();
        // The test reads the pixelX field, not offsets; moveOneStep sets both to the same value
        // first. With 16-pixel tiles, pixelX 15 plus speed 2 gives 17, so the column grows by one
        // and the offset becomes 0.
        if(pixelX > Cell.getTileWidth())
        {
            offsets[0] = 0;
            cell.y++;
            moved = true;
        } else
        if(pixelX < 0)
        {
            offsets[0] = Cell.getTileWidth();
            cell.y--;
            moved = true;
        }
        if(pixelY > Cell.getTileHeight())
        {
            offsets[1] = 0;
            cell.x++;
            moved = true;
        } else
        if(pixelY < 0)
        {
            offsets[1] = Cell.getTileHeight();
            cell.x--;
            moved = true;
        }
        if(moved)
            return previous;
        else
            return null;
    }

    private void updateOccupancy()
    {
        if(guardSeed8 != GuardTable.keys[8])
            return;
        // Clamps the origin into the grid's rows and columns before the footprint moves.
        if(position.x > TileMap.getGrid().getRows() - 1)
            position.x = TileMap.getGrid().getRows() - 1;
        else
        if(position.x < 0)
            position.x = 0;
        if(position.y > TileMap.getGrid().getColumns() - 1)
            position.y = TileMap.getGrid().getColumns() - 1;
        else
        if(position.y < 0)
            position.y = 0;
        if(lastPosition.y != position.y || lastPosition.x != position.x)
        {
            for(int layerIndex = 0; layerIndex < 3; layerIndex++)
            {
                // Each layer's value at the old origin is carried to the new footprint after the
                // old area is zeroed. Layer 0 passes -1 as the last fillRegion argument, where
                // layers 1 and 2 pass the value again.
                int value = TileMap.getGrid().cellValue(BoardGrid.KIND_EMPTY, lastPosition.x, lastPosition.y, layerIndex);
                switch(layerIndex)
                {
                case 0:
                    TileMap.getGrid().fillRegion(BoardGrid.KIND_EMPTY, lastPosition.x, lastPosition.y, layerIndex, 0, height, width, 0);
                    TileMap.getGrid().fillRegion(BoardGrid.KIND_EMPTY, position.x, position.y, layerIndex, value, height, width, -1);
                    break;

                case 1:
                    TileMap.getGrid().fillRegion(BoardGrid.KIND_EMPTY, lastPosition.x, lastPosition.y, layerIndex, 0, height, width, 0);
                    TileMap.getGrid().fillRegion(BoardGrid.KIND_EMPTY, position.x, position.y, layerIndex, value, height, width, value);
                    break;

                case 2:
                    TileMap.getGrid().fillRegion(BoardGrid.KIND_EMPTY, lastPosition.x, lastPosition.y, layerIndex, 0, height, width, 0);
                    TileMap.getGrid().fillRegion(BoardGrid.KIND_EMPTY, position.x, position.y, layerIndex, value, height, width, value);
                    break;

                default:
                    break;
                }
            }

            // Records where the footprint now is, so the next call sees no move until the cell
            // changes again.
            lastPosition = position.copy();
        }
    }

}
