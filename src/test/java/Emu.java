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
