import static org.junit.Assert.*;

import org.junit.Test;

/** The message boxes every job passes through (layout 11: 3 prompt, 4 OK, 5 Yes, 6 No). */
public class MsgBoxTest {

	/** A box that asks shows Yes and No only; the box queued behind it tells, with the blinking prompt and no button */
	@Test
	public void askingBoxShowsYesNoAndTellingBoxThePrompt() throws Exception {
		Emu.start();
		if (!Emu.waitState(4, 3000) && Emu.waitState(3, 20000)) {
			Emu.key(-5);
		}
		assertTrue("main menu", Emu.waitState(4, 20000));
		Emu.pause();
		GameState.showMessageBox(0, GuiElements.getText(24), 2, 4);
		ShopTutorialLogic.showMessage(0, GuiElements.getText(614));
		Emu.resume();
		Thread.sleep(200);
		assertTrue(Rules.isButtonVisible(11, 5) && Rules.isButtonVisible(11, 6));
		assertFalse(Rules.isButtonVisible(11, 4));
		assertFalse(GuiElements.isTextAreaVisible(11, 3));
		Emu.key(-2);
		Emu.key(-5); // No
		assertEquals(1, GameState.msgBoxCount);
		assertEquals(GuiElements.getText(614), GuiElements.getTextAreaText(11, 2));
		assertFalse(Rules.isButtonVisible(11, 4) || Rules.isButtonVisible(11, 5) || Rules.isButtonVisible(11, 6));
		assertTrue(GuiElements.isTextAreaVisible(11, 3));
		Emu.key(-5);
		assertEquals(0, GameState.msgBoxCount);
		assertEquals(4, GameState.currentState);
	}
}
