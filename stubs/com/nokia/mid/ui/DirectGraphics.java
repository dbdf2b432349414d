/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: only the members
 * the game uses, written for MicroEmulator's MIDP 2.0.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** Draws images flipped or turned through Graphics.drawRegion. */
public class DirectGraphics
{
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;

    private final Graphics g;

    DirectGraphics(Graphics g)
    {
        this.g = g;
    }

    /** manipulation: 0, FLIP_HORIZONTAL, FLIP_VERTICAL or 180 (a half turn). */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation)
    {
        int transform = Sprite.TRANS_NONE;
        if (manipulation == FLIP_HORIZONTAL)
        {
            transform = Sprite.TRANS_MIRROR;
        }
        else if (manipulation == FLIP_VERTICAL)
        {
            transform = Sprite.TRANS_MIRROR_ROT180;
        }
        else if (manipulation == 180)
        {
            transform = Sprite.TRANS_ROT180;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x,
                y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }
}
