/*
 * Plays one actor's animation from a SpriteData table. setAction or changeAction selects an action
 * and frame. Each draw call then renders the current frame, counts ticks and advances through the
 * action's frames, returning true once the last frame has wrapped. load must run before any other
 * call, since every method reads data. When an action is chosen, loadActionParams copies up to
 * four parameters picked by the action's flag bits.
 */
package engine.sprite;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

class ActorAnimation {
	public static final int FLAG_PARAM_A = 1;
	public static final int FLAG_PARAM_B = 2;
	public static final int FLAG_PARAM_C = 4;
	public static final int FLAG_PARAM_D = 8;
	public static final int ACTION_MASK = 15;
	int timer = 0;
	private boolean flipped[] = new boolean[4];
	private boolean hidden;
	private int frame;
	private int frameIndex;
	private int actionId;
	private boolean finished;
	private byte frameTick;
	private int paramC;
	private int paramD;
	private int offsetX;
	private int offsetY;
	private byte pendingFlags;
	private SpriteData data;
	static final int FLAG_NONE = 0;
	private int startFrame;
	private byte[] buffer = new byte[15];
	private int mode;
	private int posY;
	private int posX;
	private byte tag;
	private int elapsed;
	private int speed;
	private int pauseTicks;
	private int loopCount;
	private int timeout;

	public void setAction(int actionIndex, int frameNum) {
		finished = false;
		actionId = actionIndex;
		frame = frameNum;
		frameTick = 0;
		// A frame past the action's last one wraps to 0 and counts as finished at once, so
		// setAction(a, 99) on a 4-frame action starts at frame 0 with finished true.
		if (frame > data.actionFrameCount[actionId] - 1) {
			frame = 0;
			finished = true;
		}
		frameIndex = data.getFrameImage(actionId, frame);
		loadActionParams();
	}

	public void changeAction(int actionIndex) {
		// Reselecting the current action is ignored, so a caller can request it every tick without
		// restarting the animation.
		if (actionIndex == actionId)
			return;

		elapsed = 0;

		finished = false;
		actionId = actionIndex;

		frame = 0;
		frameTick = 0;
		frameIndex = data.getFrameImage(actionId, frame);
		loadActionParams();
	}

	public boolean draw(Graphics graphics, int cameraX, int cameraY) {
		try {
			// Positions are fixed point with 8 fraction bits, so posX 2560 is pixel 10 before the
			// offset is subtracted.
			int dx = (posX >> 8) - cameraX;
			int dy = (posY >> 8) - cameraY;
			data.drawAction(graphics, dx, dy, flipped[0], false, frameIndex);
			frameTick++;
			// Byte 2n+1 of the action row is frame n's duration in draw calls; with duration 3 the
			// frame is shown on three calls before advancing.
			if (frameTick < data.frameData[actionId][(frame << 1) + 1])
				return finished;
			frame++;
			if (frame > data.actionFrameCount[actionId] - 1) {
				frame = 0;
				finished = true;
			}
			frameIndex = data.getFrameImage(actionId, frame);
			frameTick = 0;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return finished;
	}

	public int getFrame() {
		return frame;
	}

	private void loadActionParams() {
		try {
			// Each action owns four consecutive paramValues slots, and bit k of its flags picks
			// slot k; unset bits keep whatever value the previous action left.
			byte flags = data.actionFlags[actionId];
			if ((flags & FLAG_PARAM_A) != 0) {
				offsetX = data.paramValues[(actionId << 2) + 0];
				if (flipped[0])
					offsetX = -offsetX;
			}
			if ((flags & FLAG_PARAM_B) != 0)
				offsetY = data.paramValues[(actionId << 2) + 1];
			if ((flags & FLAG_PARAM_C) != 0)
				paramC = data.paramValues[(actionId << 2) + 2];
			if ((flags & FLAG_PARAM_D) != 0)
				paramD = data.paramValues[(actionId << 2) + 3];
		} catch (Exception exception) {
			System.out.println(data.actionFlags.length + " & m_currentActionID=" + actionId);
		}
	}

	public void reset(int mode) {
		this.mode = mode;
		posY = 0;
		posX = 0;
	}

	public void load(String resourcePath, int slot) throws Exception {
		data = new SpriteData();
		DataInputStream dataInputStream = new DataInputStream(resourcePath
				.getClass().getResourceAsStream(resourcePath));
		try {
			data.read(dataInputStream, slot);
		} finally {
			dataInputStream.close();
		}
	}
}
