/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: only the members
 * the game uses, written for MicroEmulator's MIDP 2.0.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
    /** Wraps a Graphics so that images can be drawn flipped or turned. */
    public static DirectGraphics getDirectGraphics(Graphics g)
    {
        return new DirectGraphics(g);
    }
}
