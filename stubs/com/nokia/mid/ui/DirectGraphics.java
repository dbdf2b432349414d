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
    private final Graphics g;

    DirectGraphics(Graphics g)
    {
        this.g = g;
    }

    /** manipulation: 0, 8192 (horizontal flip), 16384 (vertical flip) or 180 (a half turn). */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation)
    {
        int transform = Sprite.TRANS_NONE;
        if (manipulation == 8192)
        {
            transform = Sprite.TRANS_MIRROR;
        }
        else if (manipulation == 16384)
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
