package obranor.game;

/**
 * A coloured part of a text drawn by GameScreen.drawRichText: start and length are character
 * offsets into the wrapped text.
 */
public class TextSpan
{
	private int start;
	private int length;
	private int color;

	public int getStart()
	{
		return start;
	}

	public int getLength()
	{
		return length;
	}

	public int getColor()
	{
		return color;
	}
}
