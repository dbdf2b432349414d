/*
 * Static registry of actors and their sprite sheets, indexed by actor id: allocate sizes both
 * arrays, loadActor fills one slot, and the other methods forward to that slot's ActorAnimation.
 */
package engine.sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteManager {
	private static ActorAnimation actors[];
	public static short screenWidth = 128;
	public static short screenHeight = 128;
	public static Image images[];

	public static void setActionFrame(int actorID, int actionIndex, int frame) {
		actors[actorID].setAction(actionIndex, frame);
	}

	public static void setAction(int actorID, int actionIndex) {
		actors[actorID].changeAction(actionIndex);
	}

	public static boolean drawActor(Graphics g, int actorID, int posX, int posY) {
		return actors[actorID].draw(g, posX, posY);
	}

	public static int getFrame(int actorID) {
		return actors[actorID].getFrame();
	}

	public static void allocate(int count) {
		actors = new ActorAnimation[count];
		images = new Image[count];
	}

	public static void loadActor(int actorID, String actorPath, String imagePath) {
		try {
			System.out.print("actorId=" + actorID + " dataPath=" + actorPath);
			actors[actorID] = new ActorAnimation();
			// The actor id doubles as the image slot SpriteData draws from, so actors and images
			// must share indices.
			actors[actorID].load(actorPath, actorID);
			actors[actorID].reset(actorID);
			images[actorID] = Image.createImage(imagePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
