import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The engine jobs the game rests on: packs, sprites and saved records, in the started program. */
public class EngineTest {

	@BeforeClass
	public static void startGame() throws Exception {
		Emu.start();
	}

	/** The loop, which opens its own packs and draws its own sprites, waits meanwhile */
	@Before
	public void pause() throws Exception {
		Emu.pause();
	}

	@After
	public void resume() {
		Emu.resume();
	}

	/** Writes a pack of the given entries where the program's resources are found, and returns its name */
	static String writePack(String name, byte[][] entries) throws Exception {
		int count = entries.length + 1;
		int size = 2 + 4 * count;
		for (byte[] e : entries) {
			size += e.length;
		}
		byte[] pack = new byte[size];
		pack[0] = (byte) count;
		int offset = 0;
		int at = 2 + 4 * count;
		for (int i = 0; i < count; i++) {
			for (int b = 0; b < 4; b++) {
				pack[2 + 4 * i + b] = (byte) (offset >> (8 * b));
			}
			if (i < entries.length) {
				System.arraycopy(entries[i], 0, pack, at + offset, entries[i].length);
				offset += entries[i].length;
			}
		}
		File dir = new File(EngineTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		FileOutputStream out = new FileOutputStream(new File(dir, name));
		out.write(pack);
		out.close();
		return "/" + name;
	}

	@Test
	public void packEntriesReadBackWhole() throws Exception {
		byte[][] entries = { "first".getBytes(), new byte[0], "the third entry".getBytes() };
		String name = writePack("testpack", entries);
		GameLoopBase.openPack(name);
		assertArrayEquals(entries[2], GameLoopBase.readEntry(2));
		// an entry before the current position reopens the pack
		assertArrayEquals(entries[0], GameLoopBase.readEntry(0));
		assertArrayEquals(entries[1], GameLoopBase.readEntry(1));
		GameLoopBase.closePack();
	}

	@Test
	public void savedBytesLoadBack() {
		byte[] data = { 1, 2, 3, -4, 127 };
		GameLoopBase.saveRmsBytes("enginetest", data, null);
		assertArrayEquals(data, GameLoopBase.loadRmsBytes("enginetest", null));
	}

	@Test
	public void spriteFrameIsDrawn() {
		// an 8x8 white box: one image module, one fmodule, one frame, palette 8888, I256 pixels
		byte[] head = { (byte) 0xDF, 0x05, 0, 0, 0, 1, 1, 0, 0, 8, 8, 1, 0, 0, 0, 0, 0, 1, 0, 1 };
		byte[] firstFModule = Settings.computeFrameOffsets ? new byte[0] : new byte[] { 0, 0 };
		byte[] tail = { 0, 0, 8, 8, 0, 0, 0, 0, (byte) 0x88, (byte) 0x88, 1, 2, 0, 0, 0, 0, -1, -1, -1, -1, 0x02, 0x56, 64, 0 };
		byte[] data = new byte[head.length + firstFModule.length + tail.length + 64];
		System.arraycopy(head, 0, data, 0, head.length);
		System.arraycopy(tail, 0, data, head.length + firstFModule.length, tail.length);
		java.util.Arrays.fill(data, data.length - 64, data.length, (byte) 1);
		Sprite sprite = new Sprite();
		sprite.loadFromBytes(data, 0);

		Image image = Image.createImage(16, 16);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 16, 16);
		sprite.drawFrame(g, 0, 4, 4, 0);
		int[] rgb = new int[16 * 16];
		image.getRGB(rgb, 0, 16, 0, 0, 16, 16);
		assertEquals(0xFFFFFF, rgb[5 * 16 + 5] & 0xFFFFFF);
		assertEquals(0xFFFFFF, rgb[11 * 16 + 11] & 0xFFFFFF);
		assertEquals(0, rgb[2 * 16 + 2] & 0xFFFFFF);
		assertEquals(0, rgb[12 * 16 + 12] & 0xFFFFFF);
	}
}
