import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.junit.Test;

public class FrameRendererTest {

	@Test
	public void animationAdvancesWithTimeAndEnds() {
		Sprite sprite = new Sprite();
		// one animation of 3 aframes (frame, time, x, y, flags) lasting 1, 2 and 1 ticks
		sprite.readAnimFrames(0, new byte[] { 3, 0, 0, 1, 0, 0, 0, 0, 2, 0, 0, 0, 0, 1, 0, 0, 0 });
		sprite.readAnims(0, Settings.computeAnimOffsets ? new byte[] { 1, 0, 3 } : new byte[] { 1, 0, 3, 0, 0 });
		int tick = GameState.animSpeed;
		FrameRenderer player = new FrameRenderer(sprite, 0, 0);
		player.setAnimation(0, 1);
		player.advanceAnimation(tick - 1);
		assertEquals(0, player.getAFrame());
		player.advanceAnimation(1);
		assertEquals(1, player.getAFrame());
		player.advanceAnimation(2 * tick);
		assertEquals(2, player.getAFrame());
		assertFalse(player.isDone());
		player.advanceAnimation(tick);
		assertTrue(player.isDone());
		assertEquals(2, player.getAFrame());
		player.setAnimation(0, -1);
		player.advanceAnimation(4 * tick);
		assertEquals(0, player.getAFrame());
		assertFalse(player.isDone());
	}

	/** Serves the test's pack; made without running any constructor, since a Canvas needs a running emulator */
	static class PackGame extends GameLoopBase {
		static byte[] pack;

		PackGame() {
			super(null, null);
		}

		void drawFrame() {
		}

		InputStream openResource(String name) {
			return new ByteArrayInputStream(pack);
		}
	}

	@Test
	public void soundsLoadFromPackAndPlayPerChannel() throws Exception {
		byte[] sound = "RIFF-not-really-a-wave".getBytes();
		// pack header: 3 offsets (u16 count, u32 each, little-endian), entry 1 holds the sound
		byte[] pack = new byte[2 + 12 + 4 + sound.length];
		pack[0] = 3;
		pack[6] = 4;
		pack[10] = (byte) (4 + sound.length);
		System.arraycopy(sound, 0, pack, 18, sound.length);
		PackGame.pack = pack;
		Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		theUnsafe.setAccessible(true);
		Object unsafe = theUnsafe.get(null);
		GameLoopBase saved = GameLoopBase.instance;
		GameLoopBase.instance = (GameLoopBase) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, PackGame.class);
		try {
			FrameRenderer.initChannels(2);
			FrameRenderer.loadSoundFile("/snd", 1);
		} finally {
			GameLoopBase.instance = saved;
		}
		assertFalse(FrameRenderer.isChannelValid(0));
		assertArrayEquals(sound, FrameRenderer.sounds[1]);

		// MicroEmulator's player can't open this data (nor find an audio line here); it is still made and nothing throws
		FrameRenderer.play(0, 1, true, false);
		FrameRenderer.play(1, 1, false, false);
		assertEquals("audio/x-wav", FrameRenderer.players[0].getContentType());
		assertEquals(1, FrameRenderer.getChannelSound(1));
		FrameRenderer.stopChannel(1);
		assertNull(FrameRenderer.players[1]);
		assertNotNull(FrameRenderer.players[0]);

		FrameRenderer.stopAllChannels();
		FrameRenderer.setChannelEnabled(0, false);
		FrameRenderer.play(0, 1, false, false);
		FrameRenderer.play(1, 1, false, false);
		assertNull(FrameRenderer.players[0]);
		assertNotNull(FrameRenderer.players[1]);
		FrameRenderer.play(0, 1, false, true);
		assertNotNull(FrameRenderer.players[0]);
		FrameRenderer.setChannelEnabled(0, true);
		FrameRenderer.stopAllChannels();
	}
}
