/*
 * Checks two jobs of FrameRenderer: the timing of an animation built from bytes, without the
 * running game, and sounds loaded from a pack written at run time and played per channel, with the
 * game started and its loop paused. The sound test swaps out the game's sound table, then puts it
 * back and resumes the loop.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FrameRendererTest {

	@Test
	public void animationAdvancesWithTimeAndEnds() {
		Sprite sprite = new Sprite();
		// one animation of 3 aframes (frame, time, x, y, flags) lasting 1, 2 and 1 ticks
		sprite.readAnimFrames(0, new byte[] { 3, 0, 0, 1, 0, 0, 0, 0, 2, 0, 0, 0, 0, 1, 0, 0, 0 });
		sprite.readAnims(0, Settings.computeAnimOffsets ? new byte[] { 1, 0, 3 } : new byte[] { 1, 0, 3, 0, 0 });
		// One unit of an aframe's time lasts animSpeed in the units advanceAnimation takes.
		int tick = GameState.animSpeed;
		FrameRenderer player = new FrameRenderer(sprite, 0, 0);
		player.setAnimation(0, 1);
		// Aframe 0 lasts 1 tick, so tick-1 keeps it and one more moves on.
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
		// With -1 the animation repeats: 4 ticks cover all three aframes (1+2+1) and wrap back to
		// aframe 0.
		player.setAnimation(0, -1);
		player.advanceAnimation(4 * tick);
		assertEquals(0, player.getAFrame());
		assertFalse(player.isDone());
	}

	@Test
	public void soundsLoadFromPackAndPlayPerChannel() throws Exception {
		Emu.start();
		Emu.pause(); // the loop plays the game's sounds, replaced here
		byte[] sound = "RIFF-not-really-a-wave".getBytes();
		// Entry 0 is empty, so the sound sits at pack entry 1.
		String name = EngineTest.writePack("sndtest", new byte[][] { new byte[0], sound });
		byte[][] gameSounds = FrameRenderer.sounds;
		FrameRenderer.initChannels(2);
		FrameRenderer.loadSoundFile(name, 1);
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
		// A disabled channel makes no player unless the last argument is true.
		FrameRenderer.play(0, 1, false, false);
		FrameRenderer.play(1, 1, false, false);
		assertNull(FrameRenderer.players[0]);
		assertNotNull(FrameRenderer.players[1]);
		FrameRenderer.play(0, 1, false, true);
		assertNotNull(FrameRenderer.players[0]);
		FrameRenderer.setChannelEnabled(0, true);
		FrameRenderer.stopAllChannels();
		FrameRenderer.sounds = gameSounds;
		Emu.resume();
	}
}
