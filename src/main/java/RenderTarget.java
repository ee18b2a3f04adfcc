import javax.microedition.lcdui.Graphics;

/**
 * Chooses the Graphics the game draws into: GameLoopBase.currentGraphics. Code that draws into an
 * off-screen image (the board back buffer) sets its Graphics, then switches back to the frame's
 * Graphics.
 */
class RenderTarget {

	/**
	 * Makes g the current Graphics; null goes back to the Graphics of the frame being painted
	 * (GameLoopBase.activeGraphics).
	 */
	static void setGraphics(Graphics g) {
		GameLoopBase.currentGraphics = (g != null) ? g : GameLoopBase.activeGraphics;
	}

	/** Goes back to drawing into the frame's Graphics, as after leaving a screen that drew elsewhere */
	static void restore() {
		setGraphics(null);
	}
}
