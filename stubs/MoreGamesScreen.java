import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the publisher's in-game "more games" browser (state 12, GameFlow.updateIgp). That
 * online service is not rebuilt: this screen lists no games, and its first update asks to go back
 * to the menu.
 */
class MoreGamesScreen {

	/** Continues a browser session opened from the account button; there is none to continue */
	static void resume() {
	}

	/** Takes the two soft-key images; nothing is drawn with them */
	static void setSoftkeyImages(Image left, Image right) {
	}

	/** Takes the three icons; nothing is drawn with them */
	static void setIcons(Image first, Image second, Image third) {
	}

	/** Opens the browser with its loading text; there is nothing to load */
	static void open(String loadingText, int page) {
	}

	/**
	 * Updates the screen for the pressed soft key element (0 none).
	 *
	 * @return true to leave the screen, which is at once since no games are listed
	 */
	static boolean update(int keyElement) {
		return true;
	}

	/** Draws nothing: the menu behind stays on screen until the state changes */
	static void paint(Graphics g) {
	}
}
