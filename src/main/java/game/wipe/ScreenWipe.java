/*
 * Draws filled horizontal bars for screen transitions, keeping progress and a state code in static
 * fields shared by all callers. drawClosing grows bars from the top and bottom edges until they
 * meet. drawBands shrinks bars back from a closed screen. reset prepares a new run, and screenSize
 * is latched from the first call's height.
 */
package game.wipe;

import javax.microedition.lcdui.Graphics;

public class ScreenWipe {

	public static byte STATE_IDLE = 0;
	public static byte STATE_CLOSED = 1;
	public static byte STATE_OPENING = 2;
	public static byte STATE_OPEN = 3;

	public static byte state = STATE_IDLE;

	public static int screenSize = 0;

	private static int offset = 0;
	private static int remaining = 0;

	public static void update(Graphics graphics, int color, int speed, int width,
			int height) {
		drawClosing(graphics, color, speed, width, height);
		// After this call, state is either CLOSED or OPEN, since the IDLE set by drawClosing is
		// overwritten.
		if (state != STATE_CLOSED)
			state = STATE_OPEN;
	}

	public static void drawBands(Graphics graphics, int color, int speed,
			int width, int height, boolean reversed) {

		if (screenSize == 0) {
			screenSize = height;
		}

		// Only a closed wipe starts a new band run, beginning at half the height.
		if (remaining == 0 && state == STATE_CLOSED) {
			remaining = height / 2;
		}

		if (remaining <= 0) {
			graphics.setColor(color);
			if (!reversed) {
				// With screenSize 128 and height 64, the bars cover 0 to 32 and 96 to 128, leaving
				// the middle open.
				graphics.fillRect(0, 0, width, screenSize / 2 - height / 2);
				graphics.fillRect(0, screenSize / 2 + height / 2, width, screenSize / 2
						- height / 2);

			}

			state = STATE_CLOSED;
		} else {
			graphics.setColor(color);

			if (reversed) {
				graphics.fillRect(0, 0, width, remaining);
				graphics.fillRect(0, screenSize - remaining, width, remaining);
			}

			else {
				// At the first call each bar spans half the screen: screenSize 128, height 64 and
				// remaining 32 give a top bar of 64 rows and a bottom bar from row 64 down, so the
				// screen is fully covered.
				graphics.fillRect(0, 0, width, remaining + screenSize / 2 - height / 2);
				graphics.fillRect(0, screenSize / 2 + height / 2 - remaining, width,
						remaining + screenSize / 2 - height / 2);
			}

			remaining -= speed;
			state = STATE_OPENING;
		}
	}

	public static void reset() {
		offset = 0;
		remaining = 0;
		state = STATE_CLOSED;
	}

	public static void setRemaining(int amount) {
		remaining = amount / 2;
	}

	public static void drawClosing(Graphics graphics, int color, int speed,
			int width, int height) {

		if (screenSize == 0) {
			screenSize = height;
		}

		// Bars grow by speed per call; with height 128 and speed 8, the tenth call finds offset 72
		// and reports CLOSED.
		if (offset > (height / 2)) {
			state = STATE_CLOSED;
			graphics.setColor(color);
			graphics.fillRect(0, 0, width, height / 2);
			graphics.fillRect(0, screenSize - height / 2, width, height / 2);
		} else {
			graphics.setColor(color);
			graphics.fillRect(0, 0, width, offset);
			graphics.fillRect(0, screenSize - offset, width, offset);
			offset += speed;
			state = STATE_IDLE;
		}
	}

}
