import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one animation of a {@link Sprite} at a position. Its statics are the sound player (one MMAPI player per
 * channel, sounds loaded from pack entries) and the custom frame render hook that Sprite calls.
 */
class FrameRenderer {

	// ---- animation player ----

	/** The sprite the animation comes from */
	Sprite sprite;

	/** Position the animation is drawn at */
	int posX;
	int posY;

	/** Flip flags passed to the sprite when drawing */
	int flipBits;

	/** Current animation, -1 for none */
	int anim = -1;

	/** Current aframe of the animation */
	int aframe;

	/** Milliseconds spent on the current aframe */
	int frameTime;

	/** Times the animation plays, -1 for ever */
	int loops;

	/** Times the animation has played to its end */
	int loopsPlayed;

	/** Set when a non-looping animation has played to its end; the last aframe stays shown */
	boolean done;

	/** Palette set on the sprite before drawing, -1 keeps the sprite's current palette */
	int palette = -1;

	FrameRenderer() {
	}

	FrameRenderer(Sprite sprite, int x, int y) {
		this.sprite = sprite;
		posX = x;
		posY = y;
	}

	void setSprite(Sprite sprite) {
		this.sprite = sprite;
	}

	Sprite getSprite() {
		return sprite;
	}

	void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	void setPalette(int palette) {
		this.palette = palette;
	}

	/**
	 * Starts an animation from its first aframe.
	 *
	 * @param anim  the animation, -1 for none
	 * @param loops times to play it, -1 for ever
	 */
	void setAnimation(int anim, int loops) {
		setAnimation(anim, loops, false);
	}

	/** As {@link #setAnimation(int, int)}; with keepIfSame an animation already set goes on where it is */
	void setAnimation(int anim, int loops, boolean keepIfSame) {
		if (keepIfSame && anim == this.anim) {
			return;
		}
		this.anim = anim;
		this.loops = loops;
		start();
	}

	/** Restarts the current animation from its first aframe */
	void start() {
		aframe = 0;
		frameTime = 0;
		loopsPlayed = 0;
		done = false;
	}

	/** Clears the animation */
	void stop() {
		setAnimation(-1, -1);
	}

	int getAnimation() {
		return anim;
	}

	int getAFrame() {
		return aframe;
	}

	boolean isDone() {
		return done;
	}

	/**
	 * Advances the animation by elapsed time. Each aframe lasts its time in the sprite times
	 * GameState.animSpeed; an aframe time of 0 holds that aframe.
	 *
	 * @param dt elapsed milliseconds
	 */
	void advanceAnimation(int dt) {
		if (anim < 0 || done) {
			return;
		}
		frameTime += dt;
		int duration;
		while ((duration = sprite.getModuleType(anim, aframe) * GameState.animSpeed) > 0 && frameTime >= duration) {
			frameTime -= duration;
			if (aframe + 1 < sprite.getAnimModuleCount(anim)) {
				aframe++;
			} else if (loops < 0 || ++loopsPlayed < loops) {
				aframe = 0;
			} else {
				done = true;
				frameTime = 0;
				return;
			}
		}
	}

	/** Draws the current aframe at the position into GameLoopBase.currentGraphics */
	void render() {
		if (anim < 0) {
			return;
		}
		if (palette >= 0) {
			sprite.selectPalette(palette);
		}
		sprite.paintAFrame(GameLoopBase.currentGraphics, anim, aframe, posX, posY, flipBits);
	}

	/** Markers (x, y pairs) of the current aframe, or null when it has none */
	int[] getMarkers() {
		return sprite.getAFrameMarkers(anim, aframe, null, 0, -1);
	}

	/** World origin of drawing layer n; the game never scrolls a layer, so it is 0 */
	static int getOriginX(int layer) {
		return 0;
	}

	static int getOriginY(int layer) {
		return 0;
	}

	/**
	 * Custom frame renderer Sprite calls while Settings.customFrameRenderer is on: draws the frame the usual way
	 * into GameLoopBase.currentGraphics.
	 */
	static void render(int flags, Sprite sprite, int frame, int x, int y, int flip, int offsetX, int offsetY, boolean option) {
		int saved = Sprite.customGraphicsFlags;
		Sprite.customGraphicsFlags = 0;
		sprite.drawFrame(GameLoopBase.currentGraphics, frame, x, y, flip, offsetX, offsetY);
		Sprite.customGraphicsFlags = saved;
	}

	// ---- sound player ----

	/** Channel 0 plays the music, channel 1 the effects (the music and sound toggles of GuiHandlers) */
	static final int CHANNEL_COUNT = 2;

	/** Data of each sound, null until loaded */
	static byte[][] sounds;

	/** The player of each channel, null when none */
	static Player[] players = new Player[CHANNEL_COUNT];

	/** Last sound started on each channel, -1 for none */
	static int[] channelSounds = { -1, -1 };

	static boolean[] channelEnabled = { true, true };

	/** Last looping sound (the music) and its channel, restarted by {@link #resumeMusic} */
	static int loopSound = -1;
	static int loopChannel;

	/** Volume 0..100 of every player */
	static int volume = 100;

	/** Makes room for soundCount sounds */
	static void initChannels(int soundCount) {
		sounds = new byte[soundCount][];
	}

	/** True once the sound is loaded */
	static boolean isChannelValid(int sound) {
		return sounds[sound] != null;
	}

	/** Loads the sound from entry sound of the pack */
	static void loadSoundFile(String pack, int sound) {
		GameLoopBase.openPack(pack);
		sounds[sound] = GameLoopBase.readEntry(sound);
		GameLoopBase.closePack();
	}

	/** Sets the volume 0..100 of every player, the playing ones too */
	static void setVolume(int level) {
		volume = level;
		for (int channel = 0; channel < CHANNEL_COUNT; channel++) {
			applyVolume(players[channel]);
		}
	}

	static void applyVolume(Player player) {
		if (player != null) {
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(volume);
			}
		}
	}

	static void setChannelEnabled(int channel, boolean enabled) {
		channelEnabled[channel] = enabled;
	}

	/**
	 * Plays a sound on a channel, replacing what it plays. A disabled channel plays only when forced. A sound that
	 * can't be played is logged and skipped.
	 */
	static void play(int channel, int sound, boolean loop, boolean force) {
		if (!channelEnabled[channel] && !force) {
			return;
		}
		stopChannel(channel);
		channelSounds[channel] = sound;
		if (loop) {
			loopSound = sound;
			loopChannel = channel;
		}
		try {
			byte[] data = sounds[sound];
			String type = data[0] == 'M' ? "audio/midi" : data[0] == 'R' ? "audio/x-wav" : "audio/mpeg";
			Player player = Manager.createPlayer(new ByteArrayInputStream(data), type);
			players[channel] = player;
			player.realize();
			player.prefetch();
			if (loop) {
				player.setLoopCount(-1);
			}
			applyVolume(player);
			player.start();
		} catch (Exception e) {
			GameDebug.logLine("Sound " + sound + " can't be played: " + e);
		}
	}

	/** Restarts the last looping sound (the music) on its channel, even while the channel is disabled */
	static void resumeMusic() {
		if (loopSound >= 0) {
			play(loopChannel, loopSound, true, true);
		}
	}

	static boolean isChannelPlaying(int channel) {
		return players[channel] != null && players[channel].getState() == Player.STARTED;
	}

	/** Last sound started on the channel, -1 for none */
	static int getChannelSound(int channel) {
		return channelSounds[channel];
	}

	/** Stops and frees the channel's player */
	static void stopChannel(int channel) {
		Player player = players[channel];
		if (player != null) {
			players[channel] = null;
			try {
				player.stop();
			} catch (Exception e) {
			}
			player.close();
		}
	}

	/** Stops every channel; also called when the game pauses */
	static void stopAllChannels() {
		for (int channel = 0; channel < CHANNEL_COUNT; channel++) {
			stopChannel(channel);
		}
	}
}
