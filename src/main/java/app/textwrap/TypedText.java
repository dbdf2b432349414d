/*
 * Reveals text one character at a time, page by page, using static reveal indexes and a timer
 * shared by all callers. drawTyped moves the end of a window [revealStart, revealEnd) forward each
 * time the typing interval elapses and draws that slice through drawWrapped, which cuts it into
 * fixed-width rows in the Graphics' current color. When a page's worth of characters is shown, it
 * either turns the page itself or waits in STATE_WAITING until requestAdvance is called. Call
 * resetTyping before typing a new text.
 */
package app.textwrap;

import javax.microedition.lcdui.Graphics;

public class TypedText {
	public static final byte MODE_PLAIN = 0;
	public static final byte MODE_WRAP = 1;
	/**
	 * Values other than MODE_PLAIN and MODE_WRAP make drawWrapped draw an empty string.
	 */
	public static byte mode = MODE_PLAIN;

	public static final byte STATE_FINISHED = 0;
	public static final byte STATE_WAITING = 1;
	public static final byte STATE_REVEALING = 2;
	public static byte state = STATE_REVEALING;

	public static byte lineSpacing = 15;

	/**
	 * Zero means no character delay is running; otherwise it holds the time the delay began.
	 */
	private static long lastTick = 0;
	private static int revealEnd = 0;
	private static int revealStart = 0;
	/**
	 * Set by requestAdvance and used up by the next page turn in non-progressive mode.
	 */
	private static boolean pageRequested = false;

	/** Draws wrapped text with a fixed character column width and line spacing. */
	public static int drawWrapped(Graphics i_gGraphics, String i_senText, int i_nX, int i_nY, int i_nColumns) {
		if (i_senText == null) {
			i_senText = "";
		}
		String sWrapped = "";
		if (mode == MODE_WRAP) {
			sWrapped = new String(wrapText(new String(i_senText), i_nColumns));
		} else if (mode == MODE_PLAIN) {
			sWrapped = i_senText;
		}
		int nLength = sWrapped.length();
		if (nLength <= i_nColumns) {
			i_gGraphics.drawString(sWrapped, i_nX, i_nY, 0);
			return 1;
		}
		int nLines = 0;
		// Row count rounds up: 23 characters at 10 columns give 3 rows.
		int nTotalLines = nLength / i_nColumns;
		if (nLength % i_nColumns != 0) {
			nTotalLines++;
		}
		for (int i = 0; i < nTotalLines; i++) {
			if (i * i_nColumns + i_nColumns > nLength) {
				i_gGraphics.drawString(sWrapped.substring(i * i_nColumns, nLength), i_nX, i_nY + i * lineSpacing, 0);
				nLines++;
			} else {
				i_gGraphics.drawString(sWrapped.substring(i * i_nColumns, i * i_nColumns + i_nColumns), i_nX, i_nY + i * lineSpacing, 0);
				nLines++;
			}
		}
		return nLines;
	}

	public static void requestAdvance() {
		pageRequested = true;
		state = STATE_REVEALING;
	}

	/** Reveals text one character at a time and reports typing state. */
	public static byte drawTyped(Graphics i_gGraphics, String i_senText, int i_nX, int i_nY, int i_nColumns, int i_nMaxLines, int i_nType, boolean nProgressive) {
		// Once the end reaches the text length, every later call draws the last page and returns
		// STATE_FINISHED until resetTyping.
		if (revealEnd >= i_senText.length()) {
			drawWrapped(i_gGraphics, i_senText.substring(revealStart, revealEnd), i_nX, i_nY, i_nColumns);
			state = STATE_FINISHED;
			return state;
		}
		// A page holds i_nColumns * i_nMaxLines raw characters, counted before wrapping; at 10
		// columns and 3 lines the page turns after 30 characters and the next page starts empty at
		// index 30.
		if (revealEnd - revealStart >= i_nColumns * i_nMaxLines) {
			if (nProgressive) {
				revealStart += i_nColumns * i_nMaxLines;
				revealEnd = revealStart;
				lastTick = 0;
			} else {
				if (pageRequested) {
					revealStart += i_nColumns * i_nMaxLines;
					revealEnd = revealStart;
					lastTick = 0;
					pageRequested = false;
				} else {
					// While waiting, the timer below still runs but no character is added.
					state = STATE_WAITING;
				}
			}
		}
		if (lastTick == 0) {
			lastTick = System.currentTimeMillis();
		}
		// One character is added per i_nType milliseconds, and only while revealing.
		if (System.currentTimeMillis() - lastTick >= i_nType && state == STATE_REVEALING) {
			revealEnd++;
			lastTick = 0;
		}
		drawWrapped(i_gGraphics, i_senText.substring(revealStart, revealEnd), i_nX, i_nY, i_nColumns);
		return state;
	}

	public static void resetTyping() {
		revealStart = 0;
		revealEnd = 0;
		lastTick = 0;
		state = STATE_REVEALING;
	}

	/** Wraps text by breaking long lines and adding hyphens when needed. */
	private static String wrapText(String i_senInput, int i_nColumns) {
		String sOutput = "";
		String sChar = "";
		String sCharNext = "";
		int nMax;
		if (i_senInput.length() % i_nColumns == 0) {
			nMax = i_senInput.length() / i_nColumns;
		} else {
			nMax = i_senInput.length() / i_nColumns + 1;
		}
		for (int j = 0; j < nMax; j++) {
			if (j < nMax - 1) {
				sChar = i_senInput.substring((j + 1) * i_nColumns - 1, (j + 1) * i_nColumns);
				sCharNext = i_senInput.substring((j + 1) * i_nColumns, (j + 1) * i_nColumns + 1);
				if (!sChar.equals(" ") && !sCharNext.equals(" ") && !sChar.equals("-") && !sCharNext.equals("-")) {
					sOutput += i_senInput.substring(j * i_nColumns, (j + 1) * i_nColumns - 1) + "-";
					i_senInput = sOutput + i_senInput.substring((j + 1) * i_nColumns - 1);

				} else {
					sOutput += i_senInput.substring(j * i_nColumns, (j + 1) * i_nColumns);
					i_senInput = sOutput + i_senInput.substring((j + 1) * i_nColumns);
				}
				int nIncreased;
				if (i_senInput.length() % i_nColumns == 0) {
					nIncreased = i_senInput.length() / i_nColumns;
				} else {
					nIncreased = i_senInput.length() / i_nColumns + 1;
				}
				if (nIncreased > nMax) {
					nMax = nIncreased;
				}
			} else {
				sOutput += i_senInput.substring(j * i_nColumns);
			}
		}
		while (sOutput.indexOf(" -") > -1) {
			sOutput = sOutput.substring(0, sOutput.indexOf(" -") + 1) + " " + sOutput.substring(sOutput.indexOf(" -") + 2);
		}
		return sOutput;
	}
}
