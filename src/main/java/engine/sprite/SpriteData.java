/*
 * Holds one sprite's parsed animation tables and draws frames from them. read fills these in
 * stream order: image regions (x, y, w, h), then frames made of four-byte part records, then
 * actions made of (image, duration) byte pairs plus flags and up to four 16-bit parameters.
 * drawAction renders one frame part by part from SpriteManager.images at the slot given to read.
 * It mirrors part offsets and chooses a drawRegion transform from the flip flags.
 */
package engine.sprite;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

class SpriteData {
	public static final int FLAG_FLIP_X = 1;
	public static final int FLAG_FLIP_Y = 2;
	static final int SIZE_2 = 2;
	static final int SIZE_4 = 4;
	static final int COUNT_4 = 4;
	static final int BLOCK_4 = 4;
	static final int RECORD_4 = 4;
	static final int STRIDE_4 = 4;
	public static final int MAX_7 = 7;
	public static final int FLAG_4 = 4;
	byte frameData[][];
	int layer;
	short frameRects[];
	byte[] frameBounds;
	byte partLists[][];
	byte[] frameOffsets;
	byte[] actionFlags;
	short[] paramValues;
	byte[] actionFrameCount;
	public static final int MAX_6 = 6;
	public static final int MAX_5 = 5;

	public SpriteData() {
	}

	public void drawAction(Graphics graphics, int x, int y, boolean flipX,
			boolean flipY, int frameIndex) {
		// Part records are four bytes: region index, flip flags, signed x offset and signed y
		// offset.
		byte parts[] = partLists[frameIndex];
		for (int part = 0; part < parts.length; part += 4) {
			int idx = (parts[part] & 0xff) << 2;
			int partFlags = parts[part + 1] & 0xff;
			short rgnX = frameRects[idx + 0];
			short rgnY = frameRects[idx + 1];
			short rgnW = frameRects[idx + 2];
			short rgnH = frameRects[idx + 3];
			// A part's own flip bit toggles the whole-sprite flip, so a part stored mirrored draws
			// unmirrored when the sprite is flipped.
			boolean fx = flipX ^ (partFlags & FLAG_FLIP_X) != 0;
			boolean fy = flipY ^ (partFlags & FLAG_FLIP_Y) != 0;
			int baseX = x;
			int baseY = y;
			int partX;
			if (flipX)
				partX = baseX - parts[part + 2];
			else
				partX = baseX + parts[part + 2];
			int partY;
			if (flipY)
				partY = baseY - parts[part + 3];
			else
				partY = baseY + parts[part + 3];
			// A flipped region is anchored at its right or bottom edge: with x 50, offset 10,
			// flipX and width 16, partX is 40 and drawX 24.
			int drawX = partX - (fx ? rgnW : 0);
			int drawY = partY - (fy ? rgnH : 0);
			int xform = flipFlags(fx, fy);
			// Parts lying wholly outside the screen are skipped.
			if (drawY > SpriteManager.screenHeight || drawY + rgnH < 0
					|| drawX > SpriteManager.screenWidth
					|| drawX + rgnW < 0)
				continue;
			// The clip trims the part to the screen height: drawY 120 with height 16 on a
			// 128-pixel screen keeps 8 rows, and drawY -5 keeps rows 0 to 10.
			if (drawY + rgnH > SpriteManager.screenHeight)
				graphics.setClip(drawX, drawY, rgnW, SpriteManager.screenHeight - drawY);
			else if (drawY < 0)
				graphics.setClip(drawX, 0, rgnW, rgnH + drawY);
			else
				graphics.setClip(drawX, drawY, rgnW, rgnH);
			// The layer field is passed as the image index, so SpriteManager.images[layer]
			// supplies the pixels.
			drawRegion(graphics, layer, 0, rgnX, rgnY, rgnW, rgnH, xform, drawX,
					drawY);
		}

	}

	void drawRegion(Graphics graphics, int imgIndex, int layer, int rgnX,
			int rgnY, int rgnW, int rgnH, int flip, int x, int y) {
		graphics.drawRegion(SpriteManager.images[imgIndex], rgnX, rgnY, rgnW, rgnH, flip, x,
				y, Graphics.TOP | Graphics.LEFT);
	}

	void drawHookA(int imgIndex, int layer, int rgnX, int rgnY, int rgnW, int rgnH, int flip, int x,
			int y) {
	}

	void drawHookB(int imgIndex, int layer, int rgnX, int rgnY, int rgnW, int rgnH, int flip, int x,
			int y) {
	}

	void drawHookC(int imgIndex, int layer, int rgnX, int rgnY, int rgnW, int rgnH, int flip, int x,
			int y) {
	}

	public int getFrameImage(int actionID, int actionFrame) {
		// Returns -1 for an action or frame outside the tables; otherwise it returns the unsigned
		// image byte of the frame's (image, duration) pair.
		if (actionID >= 0 && actionID < actionFrameCount.length) {
			if (actionFrame >= 0 && actionFrame < actionFrameCount[actionID])
				return frameData[actionID][actionFrame << 1] & 0xff;
			else
				return -1;
		} else {
			return -1;
		}
	}

	public void read(DataInputStream dataInputStream, int layer) throws Exception {
		this.layer = layer;
		// The first two shorts are read and discarded.
		dataInputStream.readUnsignedShort();
		dataInputStream.readUnsignedShort();
		int imgRgnCount = dataInputStream.readUnsignedShort();
		frameRects = new short[imgRgnCount * 4];
		for (int rect = 0; rect < imgRgnCount; rect++) {
			frameRects[rect * 4 + 0] = (short) (dataInputStream.readByte() & 0xff);
			frameRects[rect * 4 + 1] = (short) (dataInputStream.readByte() & 0xff);
			frameRects[rect * 4 + 2] = (short) (dataInputStream.readByte() & 0xff);
			frameRects[rect * 4 + 3] = (short) (dataInputStream.readByte() & 0xff);
		}

		int frameCount = dataInputStream.readUnsignedShort();
		frameBounds = new byte[frameCount * 4];
		frameOffsets = new byte[frameCount * 4];
		partLists = new byte[frameCount][];
		for (int frame = 0; frame < frameCount; frame++) {
			// The byte before each part count is skipped.
			dataInputStream.readUnsignedByte();
			int partCount = dataInputStream.readUnsignedByte();
			partLists[frame] = new byte[partCount * 4];
			dataInputStream.readFully(partLists[frame], 0, partCount * 4);
			dataInputStream.readFully(frameBounds, frame << 2, 4);
			dataInputStream.readFully(frameOffsets, frame << 2, 4);
		}
		int actionCount = dataInputStream.readUnsignedShort();

		System.out.println("  count=" + actionCount);
		actionFrameCount = new byte[actionCount];
		frameData = new byte[actionCount][];
		actionFlags = new byte[actionCount];
		paramValues = new short[actionCount * 4];
		for (int action = 0; action < actionCount; action++) {
			int actionSize = dataInputStream.readUnsignedByte();
			int framesInAction = dataInputStream.readUnsignedByte();
			actionFrameCount[action] = (byte) framesInAction;
			frameData[action] = new byte[framesInAction * 2];
			dataInputStream.readFully(frameData[action], 0, framesInAction * 2);
			actionFlags[action] = (byte) dataInputStream.readUnsignedByte();
			// remaining bytes of the record are 16-bit parameters
			int paramCount = ((actionSize - 1) - framesInAction * 2 - 1) / 2;
			for (int param = 0; param < paramCount; param++)
				paramValues[action * 4 + param] = dataInputStream.readShort();
		}
	}

	// maps the flip flags to a drawRegion transform value
	static int flipFlags(boolean flipX, boolean flipY) {
		// Mirroring only vertically maps to TRANS_MIRROR_ROT180, and flipping both ways is a plain
		// 180-degree rotation.
		if (!flipX && !flipY)
			return Sprite.TRANS_NONE;
		if (flipX && !flipY)
			return Sprite.TRANS_MIRROR;
		if (!flipX && flipY)
			return Sprite.TRANS_MIRROR_ROT180;
		return Sprite.TRANS_ROT180;
	}
}
