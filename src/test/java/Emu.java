import javax.microedition.lcdui.Graphics;

import org.junit.Assert;
import org.microemu.app.Headless;

/** Starts the game in-process the way the README's headless start does, once per test run, and drives it. */
final class Emu {
	private static boolean started;

	static synchronized void start() throws InterruptedException {
		if (!started) {
			started = true;
			Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "480", "360", "GloftUNO3",
					"--propertiesjad", "GloftUNO3.jad" });
		}
		for (int i = 0; i < 200 && GloftUNO3.canvas == null; i++) {
			Thread.sleep(50);
		}
	}

	/** Starts the game and waits until it has passed init and loading */
	static void startPastLoading() throws InterruptedException {
		start();
		for (int t = 0; t < 20000 && GameState.currentState < 3; t += 20) {
			Thread.sleep(20);
		}
	}

	/** Starts the game and takes it past the splash, which waits for a key, to the main menu */
	static void startAtMainMenu() throws InterruptedException {
		start();
		if (!waitState(4, 3000) && waitState(3, 20000)) {
			key(-5);
		}
		Assert.assertTrue("main menu", waitState(4, 20000));
	}

	/** One frame of the paused game as the loop runs it, one loop frame long: keys, update, then paint into g */
	static void frame(Graphics g) throws Exception {
		GameLoopBase.frameDeltaMs = GameLoopBase.frameDelay;
		GloftUNO3.canvas.updateKeyState();
		GloftUNO3.canvas.updateFrame();
		GameLoopBase.currentGraphics = g;
		GloftUNO3.canvas.drawFrame();
	}

	/** Puts back the tickets and the experience (and so the level) a test's tally changed */
	static void restoreProgress(int coins, int xp) {
		GameState.coins = coins;
		GameState.xpGained = GameState.tallyXp = xp;
		GameState.levelsGained = ShopTutorialLogic.splitLevelXp(xp)[0];
	}

	/** Stops the game loop between frames, so that a test can call the game's code alone */
	static void pause() throws InterruptedException {
		GloftUNO3.canvas.hideNotify();
		Thread.sleep(150);
	}

	static void resume() {
		GloftUNO3.canvas.showNotify();
	}

	/** Presses and releases a key as the device delivers it, a few frames apart */
	static void key(int keyCode) throws InterruptedException {
		GloftUNO3.canvas.keyPressed(keyCode);
		Thread.sleep(150);
		GloftUNO3.canvas.keyReleased(keyCode);
		Thread.sleep(150);
	}

	/** Waits until the game is in the given state, at most ms milliseconds; true if it got there */
	static boolean waitState(int state, int ms) throws InterruptedException {
		for (int t = 0; t < ms && GameState.currentState != state; t += 20) {
			Thread.sleep(20);
		}
		return GameState.currentState == state;
	}
}
