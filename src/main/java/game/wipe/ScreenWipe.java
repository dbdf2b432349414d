package game.wipe;

import javax.microedition.lcdui.Graphics;

public class ScreenWipe {

	public static byte STATE_IDLE = 0;
	public static byte STATE_CLOSED = 1;
	public static byte STATE_OPENING = 2;
	public static byte STATE_OPEN = 3;

	public static byte state = STATE_IDLE;

	public static int screenSize = 0;

	private static int offset = 0;;
	private static int remaining = 0;

	/**
	 * Any state but CLOSED is reported as OPEN while the bands are still closing.
	 */
	public static void update(Graphics graphics, int color, int speed, int x,
			int y) {
		drawClosing(graphics, color, speed, x, y);
		if (state != STATE_CLOSED)
			state = STATE_OPEN;
	}

	public static void drawBands(Graphics graphics, int color, int speed,
			int x, int y, boolean reversed) {

		// The height is fixed by the first call and kept from then on.
		if (screenSize == 0) {
			screenSize = y;
		}

		// Opening starts at half height only once the wipe is closed and nothing remains.
		if (remaining == 0 && state == STATE_CLOSED) {
			remaining = y / 2;
		}

		if (remaining <= 0) {
			graphics.setColor(color);
			if (!reversed) {
				// With screenSize 128 and y 64, the bars cover 0 to 32 and 96 to 128, leaving the
				// middle open.
				graphics.fillRect(0, 0, x, screenSize / 2 - y / 2);
				graphics.fillRect(0, screenSize / 2 + y / 2, x, screenSize / 2
						- y / 2);

			}

			state = STATE_CLOSED;
		} else {
			graphics.setColor(color);

			if (reversed) {
				graphics.fillRect(0, 0, x, remaining);
				graphics.fillRect(0, screenSize - remaining, x, remaining);
			}

			else {
				graphics.fillRect(0, 0, x, remaining + screenSize / 2 - y / 2);
				graphics.fillRect(0, screenSize / 2 + y / 2 - remaining, x,
						remaining + screenSize / 2 - y / 2);
			}

			remaining -= speed;
			state = STATE_OPENING;
		}
	}

	/**
	 * Setting CLOSED here makes the next drawBands call begin opening.
	 */
	public static void reset() {
		offset = 0;
		remaining = 0;
		state = STATE_CLOSED;
	}

	public static void setRemaining(int amount) {
		remaining = amount / 2;
	}

	public static void drawClosing(Graphics graphics, int color, int speed,
			int x, int y) {

		if (screenSize == 0) {
			screenSize = y;
		}

		// Bars grow by speed per call; with y 128 and speed 8, the tenth call finds offset 72 and
		// reports CLOSED.
		if (offset > (y / 2)) {
			state = STATE_CLOSED;
			graphics.setColor(color);
			graphics.fillRect(0, 0, x, y / 2);
			graphics.fillRect(0, screenSize - y / 2, x, y / 2);
		} else {
			graphics.setColor(color);
			graphics.fillRect(0, 0, x, offset);
			graphics.fillRect(0, screenSize - offset, x, offset);
			offset += speed;
			state = STATE_IDLE;
		}
	}

}
