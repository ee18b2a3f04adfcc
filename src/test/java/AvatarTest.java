import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The avatar (CreatureActor) drawn from its parts, which it places at the frame markers of their sprites. */
public class AvatarTest {

	@BeforeClass
	public static void startGame() throws Exception {
		Emu.startAtMainMenu();
	}

	/** Colour of the avatar drawn into a fresh image at x, y */
	static int drawAndPick(CreatureActor a, int x, int y) {
		Image image = Image.createImage(480, 360);
		Graphics g = GameLoopBase.currentGraphics;
		GameLoopBase.currentGraphics = image.getGraphics();
		try {
			a.draw();
		} finally {
			GameLoopBase.currentGraphics = g;
		}
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** A hat (part 12) is drawn at the marker of the head (part 7, sprite 159), in its own palette, over the head */
	@Test
	public void hatIsDrawnAtTheHeadsMarker() throws Exception {
		CreatureActor a = GameState.avatars[0];
		Emu.pause();
		int[] values = a.values.clone(), partData = GameState.partData.clone();
		int animState = a.animState, posX = a.posX, posY = a.posY;
		try {
			// where the shop shows it; other tests may have left it elsewhere
			a.posX = 240;
			a.posY = 200;
			a.setPart(12, 0, 0);
			a.setPart(11, 0, 0);
			a.activate();
			int[] m = GameState.spriteBank[159].getFrameMarkers(0);
			assertArrayEquals(new int[] { 4, -10 }, m);
			// a point inside the hat box, drawn from the head's marker (part 7 sits at deltasA[7] from the avatar)
			int x = a.posX + DirectionOffsets.deltasA[7][0] + m[0] + 2, y = a.posY + DirectionOffsets.deltasA[7][1] + m[1] + 2;
			assertEquals(0x2860D0, drawAndPick(a, x, y));
			a.setPart(12, -1, 0);
			assertTrue(drawAndPick(a, x, y) != 0x2860D0);
		} finally {
			System.arraycopy(values, 0, a.values, 0, values.length);
			System.arraycopy(partData, 0, GameState.partData, 0, partData.length);
			a.setupParts();
			a.animState = animState;
			a.posX = posX;
			a.posY = posY;
			Emu.resume();
		}
	}

	/** The shop shows the avatar in its preview rect (layout 61 element 1), its parts set up; leaving it hides it */
	@Test
	public void shopShowsTheAvatarInItsPreview() throws Exception {
		CreatureActor a = GameState.avatars[0];
		GameState.changeState(26);
		try {
			assertTrue(Emu.waitState(26, 3000));
			Emu.pause();
			assertEquals(0, a.animState);
			assertEquals(59, a.posX);
			assertEquals(134, a.posY);
			// inside the head (sprite 159, palette 0), away from the face and the hair
			int x = a.posX + DirectionOffsets.deltasA[7][0] + 26, y = a.posY + DirectionOffsets.deltasA[7][1] + 26;
			assertEquals(0x506080, drawAndPick(a, x, y));
		} finally {
			GameState.changeState(4);
			Emu.resume();
		}
		assertTrue(Emu.waitState(4, 3000));
		assertEquals(-1, a.animState);
	}
}
