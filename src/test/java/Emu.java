import org.microemu.app.Headless;

/** Starts the game in-process the way the README's headless start does, once per test run. */
final class Emu {
	private static boolean started;

	static synchronized void start() throws InterruptedException {
		if (!started) {
			started = true;
			Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "480", "360", "GloftUNO3" });
		}
		for (int i = 0; i < 200 && GloftUNO3.canvas == null; i++) {
			Thread.sleep(50);
		}
	}
}
