/*
 * Models one placed actor: its cell, footprint size, sprite category, named animation states and
 * four rolled stat slots. The drawing methods keep the sprite's action frame in step through
 * setState, draw through SpriteManager and pass the finished flag to handleEvent, which may call
 * queueAttacks, hide the actor, chain to another state or remove it from the game. rollSlots fills
 * the slots from rank, power and a random quality, and getCost prices the actor from them. Grid
 * occupancy goes through TileMap.getGrid(), and applyOffsets turns pixel offsets into cell moves
 * recorded in previousPosition.
 */
package obranor.board;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import obranor.game.GameState;
import engine.sprite.SpriteManager;

/** Represents a board actor, placement overlay, and sprite-driven animation state. */
public class Actor implements Occupant, Mover {
	/**
	 * Zero value returned by getState and written into the old cells when vacating them.
	 */
	private static final byte DEFAULT_FLAG = 0;
	public static final byte KIND_SPECIAL = 5;
	public static final byte KIND_NORMAL = 0;
	public static final byte KIND_HEAVY = 10;
	public static final byte KIND_RANGED = 3;
	public static final byte KIND_NONE = -1;
	public static final byte KIND_SUMMON = 11;
	public static final byte KIND_SUPPORT = 2;

	private GameState game;
	/**
	 * Animation actions keyed by script name; copies share this table.
	 */
	private Hashtable states;
	private Action currentState;
	private Cell position;
	private byte facing;
	private int width = 1;
	private byte category = 0;
	private byte quality;
	private int count;
	private byte rank;
	/**
	 * Always four entries; setSlots copies into this array rather than replacing it.
	 */
	private int[] slots = { 0, 0, 0, 0 };
	private String label;
	private String title;
	private int typeId;
	private int power = 1;
	private int serial;
	private int height = 1;
	/**
	 * -100 marks an unset anchor; updateAnchor initializes and steps it.
	 */
	public int anchorX = -100;
	public int anchorY = -100;
	public int frame = 0;
	private int offsetX;
	private int offsetY;
	private boolean active;
	private boolean animationDone;

	/**
	 * Cell before the last move; setPosition and syncPosition reset it so that a later comparison
	 * sees no change.
	 */
	private Cell previousPosition;

	public Actor() {
		currentState = null;
		position = new Cell();
		previousPosition = new Cell();
		states = new Hashtable();
		active = true;
		frame = 0;
		// Rank starts at -1 (KIND_NONE), so rollSlots leaves every slot zero until a rank is set.
		rank = -1;
		power = 1;
		quality = 0;
		count = 1;
		animationDone = true;
	}

	public void addState(Action action) {
		// An action with the same script replaces the earlier one.
		states.put(action.getScript(), action);
	}

	public void reset() {
	}

	public boolean isAlive() {
		return true;
	}

	public boolean isDone() {
		return false;
	}

	/** Handles the event of a finished animation state. */
	private void handleEvent(Action action, boolean done) {
		// Finished, non-visible actions act by kind: 1 calls queueAttacks, 2 stops drawing, 3
		// chains to the state named by the action's label, 4 calls queueAttacks and removes the
		// actor from the game; other kinds do nothing. Unfinished animations call tick, which is
		// empty.
		if (done) {
			if (!action.isVisible()) {
				switch (action.getKind()) {
				case 1:
					queueAttacks();
					break;
				case 2:
					active = false;
					break;
				case 3:
					setState(action.getLabel());
					break;
				case 4:
					queueAttacks();
					game.removeItem(this);
					break;
				}
			}
		} else {
			tick();
		}
	}

	public void queueAttacks() {
		// Calls fillRegion for layers 0, 1 and 2 at the actor's cell and size, passing -1 for
		// layer 1 and 0 for the other two.
		for (int j = 0; j < 3; j++) {
			int tile = 0;
			if (j == 1) {
				tile = -1;
			}
			TileMap.getGrid().fillRegion(BoardGrid.KIND_EMPTY, position.x, position.y, j, tile, height, width, tile);
		}
	}

	public Actor copy() {
		// Facing, count, offsets, anchor, active flag and serial are not copied, so the copy keeps
		// constructor defaults and draws its own serial on its first getSerial.
		Actor actor = new Actor();
		actor.setCategory(category);
		// The copy gets its own Cell but shares the states table. Slots are copied element by
		// element.
		actor.setPosition(position.copy());
		actor.setTypeId(typeId);
		actor.setLabel(label);
		actor.setTitle(title);
		actor.setWidth(width);
		actor.setHeight(height);
		actor.setStates(states);
		actor.setGame(game);
		actor.setRank(rank);
		actor.setQuality(quality);
		actor.setPower(power);
		actor.setSlots(slots);
		return actor;
	}

	public void rollSlots(byte level) {
		// The quality is rolled first because rollDamage reads it. The rank decides which slot gets
		// the main damage.
		rollQuality();
		int slot1 = 0, slot2 = 0, slot3 = 0, slot4 = 0;
		// Ranks other than the four listed leave every slot zero, though the quality is still
		// rerolled.
		switch (rank) {
		case KIND_NORMAL:
			slot3 = rollDamage();
			slot1 = rollSlot(slot3);
			slot2 = rollSlot(slot3);
			slot4 = rollSlot(slot3);
			break;
		case KIND_SUPPORT:
			slot1 = rollDamage();
			slot2 = rollSlot(slot1);
			slot3 = rollSlot(slot1);
			slot4 = rollSlot(slot1);
			break;
		case KIND_RANGED:
			slot2 = rollDamage();
			slot1 = rollSlot(slot2);
			slot3 = rollSlot(slot2);
			slot4 = rollSlot(slot2);
			break;
		case KIND_SPECIAL:
			slot4 = rollDamage();
			slot1 = rollSlot(slot4);
			slot2 = rollSlot(slot4);
			slot3 = rollSlot(slot4);
			break;
		}
		slots[0] = slot1;
		slots[1] = slot2;
		slots[2] = slot3;
		slots[3] = slot4;
	}

	public void drawFlipped(Graphics graphics, int nodeX, int nodeY, long now) {
		if (!active) {
			return;
		}
		if (currentState == null) {
			// The first draw selects "stand", which must be in the states table for setState to
			// find it; reselecting the current script keeps its frame.
			this.setState("stand");
		} else {
			this.setState(currentState.getScript());
		}
		// The column comes from position.y and the row from position.x, and the point is the
		// footprint's bottom centre: with 16-pixel tiles, column 3 and width 2, x = 48 + 16 = 64
		// before offsets and the node origin.
		int x = position.y * Cell.getTileWidth() + width * Cell.getTileWidth() / 2 + offsetX + nodeX;
		int y = position.x * Cell.getTileHeight() + height * Cell.getTileHeight() + offsetY + nodeY;
		// Coordinates are passed negated; the finished flag goes to handleEvent, and the frame is
		// saved for setState's next call.
		boolean done = SpriteManager.drawActor(graphics, category, -x, -y);
		frame = SpriteManager.getFrame(category);
		handleEvent(currentState, done);
	}

	public void drawActor(Graphics graphics, int nodeX, int nodeY, long now) {
		if (!active) {
			return;
		}
		if (currentState == null) {
			this.setState("stand");
		} else {
			this.setState(currentState.getScript());
		}
		// Unlike drawFlipped, this uses only the node origin, not the actor's cell or offsets.
		animationDone = SpriteManager.drawActor(graphics, category, -nodeX, -nodeY);
		frame = SpriteManager.getFrame(category);
		handleEvent(currentState, animationDone);
		// handleEvent may have deactivated the actor.
		if (!active) {
			return;
		}
		if (currentState == null) {
			this.setState("stand");
		}
	}

	private void tick() {
	}

	public Action findState(String name) {
		return (Action) states.get(name);
	}

	public int[] getSlots() {
		return slots;
	}

	public int countActiveSlots() {
		// Any nonzero value counts, including negatives.
		int count = 0;
		for (int j = 0; j < slots.length; j++) {
			if (slots[j] != 0) {
				count++;
			}
		}
		return count;
	}

	public byte getKind() {
		return 1;
	}

	public int getWidth() {
		return width;
	}

	public byte getState() {
		return DEFAULT_FLAG;
	}

	public Cell getPosition() {
		return position;
	}

	public int getCount() {
		return count;
	}

	public byte getQuality() {
		return quality;
	}

	public byte getRank() {
		return rank;
	}

	/** Rolls damage using rank-specific tables and quality modifiers. */
	private int rollDamage() {
		int damage = 0;
		switch (rank) {
		case KIND_SPECIAL:
		case KIND_RANGED:
			// Power bands of four pick the base, and power above 20 leaves it 0. For KIND_NORMAL,
			// power 6 gives 30.
			if (power <= 4) {
				damage = 4;
			} else if (power <= 8) {
				damage = 8;
			} else if (power <= 12) {
				damage = 12;
			} else if (power <= 16) {
				damage = 16;
			} else if (power <= 20) {
				damage = 20;
			}
			break;
		case KIND_SUPPORT:
			if (power <= 4) {
				damage = 5;
			} else if (power <= 8) {
				damage = 10;
			} else if (power <= 12) {
				damage = 15;
			} else if (power <= 16) {
				damage = 20;
			} else if (power <= 20) {
				damage = 25;
			}
			break;
		case KIND_NORMAL:
			if (power <= 4) {
				damage = 10;
			} else if (power <= 8) {
				damage = 30;
			} else if (power <= 12) {
				damage = 50;
			} else if (power <= 16) {
				damage = 70;
			} else if (power <= 20) {
				damage = 90;
			}
			break;
		}
		int modifier = 0;
		// The random term can be negative, because Java's % keeps the dividend's sign: power 6
		// adds nextInt() % 6, in -5..5, so a base of 30 becomes 25..35. Only a positive result
		// replaces the base; power 10 or 20 adds nothing.
		if (power % 10 != 0) {
			modifier = damage + (GameState.random.nextInt() % (power % 10));
		}
		if (modifier > 0) {
			damage = modifier;
		}
		// Quality 0 scales by 80% and quality 2 by 120%, so 50 becomes 40 or 60. Quality 1 leaves
		// the value unchanged.
		switch (quality) {
		case 0:
			damage = damage * 8 / 10;
			break;
		case 2:
			damage = damage * 12 / 10;
			break;
		}
		return damage;
	}

	public int getAnchorX() {
		return anchorX;
	}

	public int getAnchorY() {
		return anchorY;
	}

	public int getSerial() {
		// Assigned lazily and cached; a zero from nextSeed is fetched again on the next call.
		if (serial == 0) {
			serial = GameState.nextSeed();
		}
		return serial;
	}

	public int getTypeId() {
		return typeId;
	}

	public String getLabel() {
		return label;
	}

	/** Reads a stored tile value for a cell on the grid, or -100 when the cell is out of range. */
	private int lookupTileValue(Byte kind, int row, int column, int layer) {
		if (row < TileMap.getGrid().getRows() && column < TileMap.getGrid().getColumns() && row >= 0 && column >= 0) {
			// Each cell takes 5 entries after the cell count and header, and layer picks
			// the entry. For 10 columns, row 2, column 3 and entry 0, the offset is (2*10+4)*5-5 =
			// 115.
			int index = TileMap.getGrid().getCellCount() + TileMap.getGrid().getHeaderSize() + ((row * TileMap.getGrid().getColumns() + (column + 1)) * 5 - 5) + layer;
			return TileMap.getGrid().dataAt(index);
		}
		return -100;
	}

	public String getTitle() {
		return title;
	}

	public int getPower() {
		return power;
	}

	public int getCost() {
		// These two type ids cost 30 plus 10 per hero level, so level 3 costs 60.
		if (typeId == 31001 || typeId == 31002) {
			return 30 + GameState.getHero().getLevel() * 10;
		}
		int cost = power * 100;
		int tokenSlots = 0;
		int totalSlots = 0;
		for (int j = 0; j < slots.length; j++) {
			totalSlots += slots[j];
			if (slots[j] > 0) {
				tokenSlots++;
			}
		}
		// The first filled slot adds no surcharge: power 2 with slots {0,5,0,3} gives 200 + 8 *
		// (50 + 1*10) = 680.
		if (tokenSlots > 0) {
			tokenSlots--;
		}
		int total = cost + totalSlots * (50 + tokenSlots * 10);
		return total;
	}

	public int getHeight() {
		return height;
	}

	public void notifyChange(Mover source, String script, int amount, int bonus) {
	}

	public void attach(Occupant who) {
	}

	private int rollSlot(int attack) {
		// A roll of 0..20 out of 0..99 fills the slot; an attack of 50 then yields 5 plus 0..4, so
		// 5..9. Attacks below 10 give 0.
		if (Math.abs(GameState.random.nextInt() % 100) <= 20) {
			int multiplier = attack / 10;
			if (multiplier > 0) {
				multiplier += Math.abs(GameState.random.nextInt() % multiplier);
			}
			return multiplier;
		} else {
			return 0;
		}
	}

	private void rollQuality() {
		int roll = 0;
		// 0..60 gives quality 0, 61..90 gives 1, and 91..99 gives 2.
		roll = Math.abs(GameState.random.nextInt() % 100);
		if (roll <= 60) {
			quality = 0;
		} else if (roll <= 90) {
			quality = 1;
		} else {
			quality = 2;
		}
	}

	public void setStates(Hashtable states) {
		this.states = states;
	}

	public void setGame(GameState game) {
		this.game = game;
	}

	public void setCategory(byte category) {
		this.category = category;
	}

	public void setSlots(int[] slots) {
		// Copies into the existing four-entry array; a longer array throws
		// ArrayIndexOutOfBoundsException and a shorter one leaves the old tail values.
		for (int j = 0; j < slots.length; j++) {
			this.slots[j] = slots[j];
		}
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setState(String state) {
		// A new name looks up the action and restarts the sprite at frame 0; the same name
		// reapplies the saved frame so the animation continues. The name must exist in the states
		// table.
		if (currentState == null || !currentState.getScript().equals(state)) {
			currentState = findState(state);
			SpriteManager.setActionFrame(category, currentState.getCount(), 0);
		} else {
			SpriteManager.setActionFrame(category, currentState.getCount(), frame);
		}
	}

	public void setFacing(byte facing) {
		this.facing = facing;
	}

	public void setPosition(Cell position) {
		// Stores the given Cell and sets previousPosition to its copy(), so no move is pending
		// afterwards.
		this.position = position;
		previousPosition = this.position.copy();
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setQuality(byte quality) {
		this.quality = quality;
	}

	public void setRank(byte rank) {
		this.rank = rank;
	}

	public void setPower(int power) {
		this.power = power;
	}

	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setOffsetX(int x) {
		offsetX = x;
	}

	public void setOffsetY(int y) {
		offsetY = y;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/** Initializes the anchor from the given point and steps it along the facing direction while it stays in range. */
	public void updateAnchor(int x, int y) {
		// On the first call after a reset, anchorX takes x and anchorY takes y shifted by facing:
		// +8 for 0 and 4, -8 for 2, +16 for 6, unchanged otherwise.
		if (anchorX == -100) {
			anchorX = x;
		}
		if (anchorY == -100) {
			switch (facing) {
			case 0:
				anchorY = y + 8;
				break;
			case 2:
				anchorY = y - 8;
				break;
			case 4:
				anchorY = y + 8;
				break;
			case 6:
				anchorY = y + 16;
				break;
			default:
				anchorY = y;
			}

		}

		// Keep stepping while the anchor stays on screen and near the given point; otherwise clear it.
		if (anchorX > 0 && anchorX < 128 && anchorY > 0 && anchorY < 128 && Math.abs(anchorX - x) < 64 && Math.abs(anchorY - y) < 100) {
			// Facings 0, 2, 4 and 6 step 16 pixels along +x, -y, -x and +y, and odd facings step
			// diagonally. With facing 0 and x = 40, anchorX becomes 56, 72, 88 and 104 over four
			// calls; the fifth call finds it 64 from x and resets.
			switch (facing) {
			case 0:
				anchorX += 16;
				break;
			case 1:
				anchorX += 16;
				anchorY -= 16;
				break;
			case 2:
				anchorY -= 16;
				break;
			case 3:
				anchorX -= 16;
				anchorY -= 16;
				break;
			case 4:
				anchorX -= 16;
				break;
			case 5:
				anchorX -= 16;
				anchorY += 16;
				break;
			case 6:
				anchorY += 16;
				break;
			case 7:
				anchorX += 16;
				anchorY += 16;
				break;
			}
		} else {
			// Clearing TileMap.focusObject and restoring the -100 sentinels makes the next call
			// start over.
			TileMap.focusObject = null;
			anchorX = -100;
			anchorY = -100;
		}
	}

	/** Wraps a completed transition offset back into board cell coordinates. */
	public void applyOffsets() {
		boolean moved = false;
		Cell oldPosition = position.copy();
		// offsetX moves the column (position.y) and offsetY the row. With 16-pixel tiles, offsetX
		// 20 adds 20/16 = 1 column and resets offsetX to 0, while an offset equal to one tile
		// moves nothing; a negative offset adds its truncated quotient and sets the offset to a
		// full tile.
		if (offsetX > Cell.getTileWidth()) {
			position.y += offsetX / Cell.getTileWidth();
			offsetX = 0;
			moved = true;
		} else if (offsetX < 0) {
			position.y += offsetX / Cell.getTileWidth();
			offsetX = Cell.getTileWidth();
			moved = true;
		}
		if (offsetY > Cell.getTileHeight()) {
			position.x += offsetY / Cell.getTileHeight();
			offsetY = 0;
			moved = true;
		} else if (offsetY < 0) {
			position.x += offsetY / Cell.getTileHeight();
			offsetY = Cell.getTileHeight();
			moved = true;
		}
		// previousPosition changes only on a move, which keeps the pre-move cell for syncPosition.
		if (moved) {
			previousPosition = oldPosition;
		}
	}

	/** Synchronizes board grid occupancy after an actor changes cell. */
	private void syncPosition() {
		// For each layer the old cell's value is read before the old footprint is zeroed, then
		// written over the new footprint; layer 0 passes -1 as the last argument, and the others
		// pass the value itself.
		if (previousPosition.y != position.y || previousPosition.x != position.x) {
			for (int j = 0; j < 3; j++) {
				int occupant = lookupTileValue(BoardGrid.KIND_EMPTY, previousPosition.x, previousPosition.y, j);
				switch (j) {
				case 0:
					TileMap.getGrid().fillRegion(BoardGrid.KIND_EMPTY, previousPosition.x, previousPosition.y, j, DEFAULT_FLAG, height, width, DEFAULT_FLAG);
					TileMap.getGrid().fillRegion(BoardGrid.KIND_EMPTY, position.x, position.y, j, occupant, height, width, -1);
					break;
				case 1:
					TileMap.getGrid().fillRegion(BoardGrid.KIND_EMPTY, previousPosition.x, previousPosition.y, j, DEFAULT_FLAG, height, width, DEFAULT_FLAG);
					TileMap.getGrid().fillRegion(BoardGrid.KIND_EMPTY, position.x, position.y, j, occupant, height, width, occupant);
					break;
				case 2:
					TileMap.getGrid().fillRegion(BoardGrid.KIND_EMPTY, previousPosition.x, previousPosition.y, j, DEFAULT_FLAG, height, width, DEFAULT_FLAG);
					TileMap.getGrid().fillRegion(BoardGrid.KIND_EMPTY, position.x, position.y, j, occupant, height, width, occupant);
					break;
				}
			}
			// Taking a new snapshot keeps the same move from being applied twice.
			previousPosition = position.copy();
		}
	}
}
