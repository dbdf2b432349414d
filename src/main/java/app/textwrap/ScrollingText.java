/*
 * Renders text in fixed-width character rows and scrolls it up through a clipped box, keeping all
 * settings and progress in static fields shared by every caller. drawText optionally hyphen-wraps
 * the string with wrapText, cuts it into rows of exactly the column count and draws each row
 * lineSpacing pixels below the last, with an optional one-pixel shadow. drawScrolling calls
 * drawText once per frame at a moving y and steps that y upward on a timer until the text leaves
 * the top. Call resetScroll before scrolling a new text, and setShadowColor before each
 * drawScrolling call that needs a shadow.
 */
package app.textwrap;

import javax.microedition.lcdui.Graphics;

/** Draws scrollable text wrapped to a fixed character width. */
public class ScrollingText {
	public static final byte MODE_NONE = 0;
	public static final byte MODE_WRAP = 1;
	/**
	 * Values other than MODE_NONE and MODE_WRAP leave the text empty in drawText, which then draws
	 * an empty string and reports one line.
	 */
	public static byte wrapMode = MODE_NONE;

	private static boolean shadowOn = false;
	private static int lineCount = 0;
	private static int shadowColor = 0;

	/**
	 * -1000 marks that scrolling has not started; drawScrolling replaces it with the bottom edge
	 * of the box on its next call.
	 */
	private static int scrollY = -1000;

	/**
	 * Zero means no step wait is running; otherwise it holds the millisecond time the current wait
	 * began.
	 */
	private static long scrollStartTime = 0;

	public static byte lineSpacing = 20;

	public static final byte STATE_DONE = 0;
	public static final byte STATE_RUNNING = 1;
	public static byte scrollState = STATE_RUNNING;

	public static void setShadowColor(int i_shadowColor) {
		shadowOn = true;
		shadowColor = i_shadowColor;
	}

	/** Draws wrapped text and returns the number of lines drawn. */
	public static int drawText(Graphics i_gGraphics, int i_nColor, String i_senText, int i_nX, int i_nY, int i_nColumns) {
		if (i_senText == null) {
			i_senText = "";
		}
		String sWrapped = "";
		if (wrapMode == MODE_WRAP) {
			sWrapped = wrapText(new String(i_senText), i_nColumns);
		} else if (wrapMode == MODE_NONE) {
			sWrapped = i_senText;
		}
		int nLength = sWrapped.length();
		if (nLength <= i_nColumns) {
			if (shadowOn) {
				i_gGraphics.setColor(shadowColor);
				i_gGraphics.drawString(sWrapped, i_nX + 1, i_nY + 1, 0);
			}
			i_gGraphics.setColor(i_nColor);
			i_gGraphics.drawString(sWrapped, i_nX, i_nY, 0);
			return 1;
		}
		int nLines = 0;
		// Rows are cut by character count, not pixel width: 25 characters at 10 columns give 25/10
		// = 2 plus one for the remainder, so rows 0-9, 10-19 and 20-24.
		int nTotalLines = nLength / i_nColumns;
		if (nLength % i_nColumns != 0) {
			nTotalLines++;
		}
		if (shadowOn) {
			i_gGraphics.setColor(shadowColor);
			for (int i = 0; i < nTotalLines; i++) {
				if (i * i_nColumns + i_nColumns > nLength) {
					i_gGraphics.drawString(sWrapped.substring(i * i_nColumns, nLength), i_nX + 1, i_nY + 1 + i * lineSpacing, 0);
					nLines++;
				} else {
					i_gGraphics.drawString(sWrapped.substring(i * i_nColumns, i * i_nColumns + i_nColumns), i_nX + 1, i_nY + 1 + i * lineSpacing, 0);
					nLines++;
				}
			}
			// The shadow pass shares the counter, so it is reset and the method returns only the
			// main pass's rows.
			nLines = 0;
		}
		i_gGraphics.setColor(i_nColor);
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

	public static void resetScroll() {
		scrollY = -1000;
		scrollStartTime = 0;
		scrollState = STATE_RUNNING;
	}

	/** Scrolls wrapped text upward through the clipped drawing area. */
	public static void drawScrolling(Graphics i_gGraphics, int i_nColor, String i_senText, int i_nX, int i_nY, int i_nWidth, int i_nHeight, int i_nColumns, long i_nTimer, int i_nForward) {
		if (scrollState == STATE_DONE) {
			return;
		}
		// The clip stays set on the Graphics after this method returns.
		i_gGraphics.setClip(i_nX, i_nY, i_nWidth, i_nHeight);
		if (scrollY == -1000) {
			// On the first call the text starts at the box's bottom edge, just out of view.
			scrollY = i_nY + i_nHeight;
		}
		int nLines = drawText(i_gGraphics, i_nColor, i_senText, i_nX, scrollY, i_nColumns);
		// Done once the top row is more than the whole text height above the box: with lineSpacing
		// 20 and 3 rows, y must drop below i_nY - 60.
		if (scrollY < i_nY - nLines * lineSpacing) {
			scrollState = STATE_DONE;
			shadowOn = false;
			return;
		}
		if (scrollStartTime == 0) {
			scrollStartTime = System.currentTimeMillis();
		}
		// The text moves i_nForward pixels only after i_nTimer milliseconds since the wait began;
		// the wait then restarts on the next call.
		if (System.currentTimeMillis() - scrollStartTime >= i_nTimer) {
			scrollY -= i_nForward;
			scrollStartTime = 0;
		}
		// The shadow lasts one frame, so setShadowColor must be called again before the next
		// frame.
		shadowOn = false;
		scrollState = STATE_RUNNING;
	}

	/** Wraps text by breaking long lines and adding hyphens when needed. */
	private static String wrapText(String i_senInput, int i_nColumns) {
		String sOutput = "";
		String sChar = "";
		String sCharNext = "";
		int nMax;
		// The row count is rounded up and grows as hyphens lengthen the string. For "abcdefghijkl"
		// at 5 columns the pair e,f splits to give "abcd-efghijkl", then i,j splits to give
		// "abcd-efgh-ijkl": rows "abcd-", "efgh-", "ijkl".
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
					// The working string is rebuilt from the output so far plus the rest, so later
					// indexes count the inserted hyphens; the displaced last character opens the
					// next row.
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
		// Each space followed by a hyphen becomes two spaces.
		while (sOutput.indexOf(" -") > -1) {
			sOutput = sOutput.substring(0, sOutput.indexOf(" -") + 1) + " " + sOutput.substring(sOutput.indexOf(" -") + 2);
		}
		return sOutput;
	}
}
