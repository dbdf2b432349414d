/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: only the members
 * the game uses, written for MicroEmulator's MIDP 2.0.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A Canvas shown full screen. */
public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
