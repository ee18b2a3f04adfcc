import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 1: the start into the main menu, and the main menu's back key asking to quit. */
public class GameStartTest {

	@BeforeClass
	public static void startGame() throws Exception {
		Emu.start();
	}

	/** Init and loading lead to the splash; a confirm key goes on to the main menu, shown with its buttons */
	@Test
	public void startReachesMainMenu() throws Exception {
		if (GameState.currentState < 4) {
			assertTrue("splash", Emu.waitState(3, 15000));
			Emu.key(-5);
		} else {
			GameState.changeState(4);
		}
		assertTrue("main menu", Emu.waitState(4, 5000));
		Thread.sleep(300);
		assertTrue(GuiElements.isLayerActive(GuiElements.findLayerOfType(1)));
		assertEquals(GuiElements.findLayerOfType(1), GameState.currentLayer);
	}

	/** Back on the main menu asks to quit; No closes the box and keeps the main menu */
	@Test
	public void backOnMainMenuAsksToQuit() throws Exception {
		startReachesMainMenu();
		Emu.key(-7);
		assertEquals(1, GameState.msgBoxCount);
		assertEquals(2, GameState.msgBoxQueue[0][1]);
		Emu.key(-2);
		Emu.key(-5);
		Thread.sleep(300);
		assertEquals(0, GameState.msgBoxCount);
		assertEquals(4, GameState.currentState);
	}
}
