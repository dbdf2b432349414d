/*
 * Mutable record for one step in an actor's or human's step list, with no behavior beyond getters
 * and setters. TileMap's loaders build it with the no-argument constructor and fill it field by
 * field from a data stream. Width, frame and delay are read only when repeat is true, and label
 * only when kind is 3 (KIND_TEXT). Speed is read only for human action steps. text, label and mode
 * get no initial value, so the strings start null and mode starts 0.
 */
package obranor.board;

class Action {
    /**
     * Values for kind; only KIND_TEXT changes how the loaders read a step, because it adds a label
     * string to the record.
     */
    public static final int KIND_NONE = 0;
    public static final int KIND_SPRITE = 1;
    public static final int KIND_EFFECT = 2;
    public static final int KIND_TEXT = 3;
    private int count;
    private String text;
    private int kind;
    private boolean visible;
    private int speed;
    private String label;
    private boolean repeat;
    private int frame;
    private int delay;
    private int width;
    private int posY;
    private int posX;
    private int mode;
    private int sourceId;
    private int targetId;
    private String script;

    /**
     * Copies source id, target id, script and visibility from src; all other fields keep the
     * defaults set above, and a null src throws NullPointerException.
     */
    public Action(Action src) {
        super();
        this.script = "";
        this.visible = false;
        this.sourceId = 0;
        this.targetId = 0;
        this.repeat = false;
        this.speed = 0;
        this.kind = 0;
        this.width = 0;
        this.frame = 0;
        this.delay = 0;
        this.posX = 0;
        this.posY = 0;
        this.count = 0;
        this.setSourceId(src.getSourceId());
        this.setTargetId(src.getTargetId());
        this.setScript(src.getScript());
        this.setVisible(src.isVisible());
        this.setMode(this.getMode());
    }

    public Action() {
        super();
        this.script = "";
        this.visible = false;
        this.sourceId = 0;
        this.targetId = 0;
        this.repeat = false;
        this.speed = 0;
        this.kind = 0;
        this.width = 0;
        this.frame = 0;
        this.delay = 0;
        this.posX = 0;
        this.posY = 0;
        this.count = 0;
    }

    public int getCount() {
        return this.count;
    }

    public String getText() {
        return this.text;
    }

    public int getKind() {
        return this.kind;
    }

    public int getSpeed() {
        return this.speed;
    }

    public String getLabel() {
        return this.label;
    }

    public int getFrame() {
        return this.frame;
    }

    public int getDelay() {
        return this.delay;
    }

    public int getPosY() {
        return this.posY;
    }

    public int getPosX() {
        return this.posX;
    }

    public int getWidth() {
        return this.width;
    }

    public int getMode() {
        return this.mode;
    }

    public int getSourceId() {
        return this.sourceId;
    }

    public int getTargetId() {
        return this.targetId;
    }

    public String getScript() {
        return this.script;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public void setVisible(final boolean z) {
        this.visible = z;
    }

    public boolean isRepeat() {
        return this.repeat;
    }

    /**
     * When true, a loaded step carries three more ints in the stream: width, frame and delay.
     */
    public void setRepeat(final boolean b) {
        this.repeat = b;
    }

    public void setCount(final int count) {
        this.count = count;
    }

    public void setText(final String text) {
        this.text = text;
    }

    public void setKind(final int kind) {
        this.kind = kind;
    }

    public void setSpeed(final int speed) {
        this.speed = speed;
    }

    public void setLabel(final String label) {
        this.label = label;
    }

    public void setFrame(final int frame) {
        this.frame = frame;
    }

    public void setDelay(final int delay) {
        this.delay = delay;
    }

    public void setWidth(final int width) {
        this.width = width;
    }

    /**
     * Sets both coordinates in one call, x first; there are no separate setters for posX and posY.
     */
    public void setPos(final int posX, final int posY) {
        this.posY = posY;
        this.posX = posX;
    }

    public void setMode(final int mode) {
        this.mode = mode;
    }

    public void setSourceId(final int sourceId) {
        this.sourceId = sourceId;
    }

    public void setTargetId(final int targetId) {
        this.targetId = targetId;
    }

    public void setScript(final String script) {
        this.script = script;
    }
}
