/*
 * Runs the MIDlet lifecycle: the first startApp starts a GuardTable, later ones call showScreen,
 * which shows GuardTable's current Displayable or else builds and shows a GameScreen.
 */
package obranor.game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.GuardTable;

public class GameMidlet extends MIDlet
{
	GameScreen screen; // 游戏中心类
	/**
	 * Static, so a GuardTable starts only while it is 0.
	 */
	public static int startCount = 0;

	protected void destroyApp(boolean unconditional)
	{
		if (screen != null)
		{
			screen.onBegin();
		}
	}

	protected void pauseApp()
	{
		if (screen != null)
		{
			screen.pauseIfNeeded();
		}
	}

	/**
	 * 正常启动程序 程序暂停后恢复 首次启动游戏 以后每次启动都会调用
	 */
	protected void startApp()
	{
		if (startCount == 0)
		{
			new GuardTable(this).start();
			startCount++;
		}
		else
		{
			showScreen();
		}
	}

	/**
	 * 清空游戏画面
	 */
	public void clearScreen()
	{
		screen = null;
	}

	/**
	 * 显示游戏画面
	 */
	public void showScreen()
	{
		Display display = Display.getDisplay(this);
		Displayable preload = null;
		preload = GuardTable.getCurrent();
		if (preload == null)
		{
			screen = new GameScreen();
			screen.onBegin();
			screen.init(this, 10);
			display.setCurrent(screen); // Sets current
			// display
		}
		else
		{
			display.setCurrent(preload);
		}
		// In the preload branch screen keeps its earlier value, so the timer restarts only if one
		// was built and not cleared.
		if (screen != null)
		{
			screen.startTimer(false); // 游戏开始
		}
	}

	public void resetScreen()
	{
		clearScreen();
	}

	public void restoreScreen()
	{
		showScreen();
	}
}
