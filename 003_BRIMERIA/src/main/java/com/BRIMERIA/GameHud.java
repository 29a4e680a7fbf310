/*
 * Keeps the HUD's shared game state as static fields and drives sound requests, sample loading and
 * per-level setup and teardown. Callers post music or effect requests through requestSound, which
 * records an id and sets bits in soundFlags. processPlaying later turns those bits into Audio stop
 * and play calls. pollChannels watches for finished channels and queues a music restart. Sample
 * handles in soundHandles are filled lazily by loadSample from six-entry stageSounds banks and
 * from computeVoiceIndex, and are freed by releaseUnused, releaseFrom and releaseSounds. init
 * builds the session tables from flagBuffer, and shutdown and releaseLevel undo that, with
 * stateFlags bits 0x2000 and 0x4000 deciding how much survives.
 */
package com.BRIMERIA;

/**
 * Every field and method is static, so all callers share one set of tables, and the
 * package-visible fields are read and written directly from other classes.
 */
final class GameHud implements Drawable, ItemData, Listener, Clickable, Renderable {

	// sound requests
	static int pendingMusic;
	/**
	 * -1 means no track; set by processPlaying and reset by stopAll unless its mode has 0x100.
	 */
	static int currentMusic;
	static int pendingSfx;
	static int currentSfx;
	// effect channel (1-3) that played currentSfx
	static int sfxChannel;
	// bit 0: music request, bits 1-3: sfx channel request, 0x10: play once,
	// 0x20: restart even if unchanged, 0x40: unmute request, 0x80: mute request
	static int soundFlags;
	/**
	 * Six entries per bank at bank*6+i; -1 marks an empty entry, and any other value serves both
	 * as the soundHandles slot and as the soundResources index.
	 */
	static byte[] stageSounds;
	static byte[] soundResources;
	static short[] frameData;
	static int[] frameOffsets;
	static byte[] levelBytes;
	private static int hudTimer;
	static Layer[] layers;
	/**
	 * -1 marks a free slot; loadSample fills only free slots, so a loaded handle is never
	 * replaced.
	 */
	static int[] soundHandles;
	static Sprite[] entities;
	static int[] animParams;
	static int scrollX;
	static int scrollY;
	private static int scrollSpeed;
	private static int scrollTargetX;
	private static int scrollTargetY;
	private static int scrollLimitX;
	private static int scrollLimitY;
	static int[] tileMap;
	static short[] tileIds;
	static short[] tileFlags;
	static short[] tileAnims;
	static short[] pathTable;
	static short[] tileOffsets;
	static byte[] tileTypes;
	static short[] resetTable;
	static int[] tilePalette;
	static int stateFlags;
	static int endState;
	static int endTimer;
	private static int[] kindData;
	private static int kindCount;
	private static String[] messages;
	static int currentLevel;
	static int[] voiceKeys;
	static int[] repeatContTable;
	static int[] objPalette;
	static int[] hitCounts;
	static int[] heightSlots;
	static int[] offsetsY;
	static int[] slotG;
	static int[] spriteFrames;
	private static int messageX;
	private static int messageY;
	private static int messageTimer;
	static int cameraX;
	static int cameraY;
	private static int cameraSpeed;
	private static int scoreVideo;
	private static int lifeCount;
	private static int gemCount;
	static int pageMax;
	static int itemMax;
	static Pathfinder pathfinder;
	static Entity[] levelData;
	private static int activeLayer;
	private static Animation pendingAnimation;
	static int[] scoreDigits;
	private static int scoreTimer;
	static int score;
	private static int cursorX;
	private static int cursorY;
	private static Animation playerAnimation;
	private static Animation partnerAnimation;
	static short[] itemIds;
	static byte[] itemTypes;
	static int[] itemCounts;
	private static int itemCursor;
	static Animation menuAnimation;
	static Animation cursorAnimation;
	private static Entity focusEntity;
	private static Resource background;
	static byte[] saveData;
	static byte[] flagBuffer;
	static byte[] optionBytes;
	private static int optionIndex;
	private static int optionCount;
	private static int flags2;
	private static int menuIndex;
	private static int menuCount;
	private static int menuOffset;
	private static int menuTimer;
	private static int menuState;
	static int selection;
	public static int mode;
	public static boolean paused;
	private static int dialogX;
	private static int dialogY;
	private static int dialogWidth;
	private static int dialogHeight;
	private static int dialogLine;
	private static int dialogLines;
	private static int dialogScroll;
	private static int dialogTimer;
	private static int dialogState;
	private static int dialogColor;
	static int dialogId;
	static Entity[] hudEntities;
	static Pathfinder enemyPaths;
	static int targetX;
	static int targetY;
	static int targetId;
	private static int bonusX;
	private static int bonusY;
	private static int bonusTimer;
	private static int bonusType;
	private static int bonusValue;
	private static int comboCount;
	private static int comboTimer;
	private static int comboMax;
	private static int comboScore;
	static int[] pointsX;
	static int[] pointsY;
	private static int[] slotX;
	private static int[] slotY;
	private static int[] slotWidth;
	private static int[] slotHeight;
	private static int[] slotType;
	private static int[] slotState;
	private static int[] slotTimer;
	private static int[] slotValue;
	private static int[] slotTarget;
	private static int[] slotFrame;
	static int[] markerX;
	static int[] markerY;
	private static Resource[] images;
	private static int fadeLevel;
	private static int fadeStep;
	private static int fadeTarget;
	private static int fadeColor;
	private static int flashTimer;
	private static int flashColor;
	private static int shakeTimer;
	private static int shakeX;
	private static int shakeY;
	private static int shakePower;
	private static int[] noteTable;
	private static int[] noteTimes;
	private static int[] noteSlots;
	private static int[] noteValues;
	private static int hintX;
	private static int hintY;
	private static int hintTimer;
	private static int hintId;
	private static int hintStep;
	private static int tutorialStep;
	private static int tutorialTimer;
	private static int tutorialState;
	private static int arrowX;
	private static int arrowY;
	private static int arrowFrame;
	static short[] hintTable;
	static int hintCount;
	static Animation arrowAnimation;
	static Animation hintAnimation;
	static int boardX;
	static int boardY;
	static int boardWidth;
	static int boardHeight;
	static int boardRows;
	static int boardColumns;
	static int boardCell;
	static Resource boardImage;
	static int timerSeconds;
	static int timerFrames;
	static int timerLimit;
	private static int timerX;
	private static int timerY;
	private static int timerColor;
	static int livesX;
	static int livesY;
	private static int statusX;
	private static int statusY;
	private static int statusWidth;
	private static int statusHeight;
	private static int statusFrame;
	private static int statusTimer;
	private static int statusState;
	static int attackMode;
	static int attackTimer;
	static int attackPower;
	private static int powerX;
	private static int powerY;
	static int powerLevel;
	static Resource iconImage;
	static Resource fontImage;
	static int facing;
	private static int loadStep;
	static int[][] spawnTable;
	private static Entity cameraTarget;
	static String[] itemNames;
	static String[] itemDescriptions;
	static int resultScore;
	static int resultBonus;
	static int resultTotal;
	private static Layer currentLayer;
	static int resultX;
	static int resultY;

	/**
	 * Does nothing for id -1 or while muted, including when a mute is queued. Any effect channel
	 * bit wins over the music bit, so a request with both only sets pendingSfx. Music without 0x10
	 * clears a play-once flag left from an earlier request.
	 */
	static void requestSound(int id, int request) {
		if (id != -1 && !isMuted()) {
			if ((request & 0xe) != 0) {
				pendingSfx = id;
			} else if ((request & 1) != 0) {
				if ((request & 0x10) == 0) {
					soundFlags &= ~0x10;
				}
				pendingMusic = id;
			}
			// Only bits 0-5 are merged, so the mute bits 0x40 and 0x80 can't be set through here;
			// pollChannels' request 33 (0x21) sets the music bit plus a forced restart.
			soundFlags |= request & 0x3f;
		}
	}

	/**
	 * Serves at most one request per call, music before effects; the result is always false.
	 */
	static boolean processPlaying() {
		int request = soundFlags & 0xf;
		// sfx request bit 8 maps to channel 3, bits 2 and 4 to channels 1 and 2
		int channel = request == 8 ? 3 : request >> 1;
		// The unmute bit is checked first, so if both mute bits are queued, only the unmute is
		// applied this call and the mute waits for the next.
		if ((soundFlags & 0x40) != 0) {
			for (int i = 0; i <= 3; i++) {
				Audio.setMuted(i, false);
			}
			soundFlags &= ~0x40;
		} else if ((soundFlags & 0x80) != 0) {
			for (int i = 0; i <= 3; i++) {
				Audio.setMuted(i, true);
			}
			soundFlags &= ~0x80;
		}
		// While Audio reports muted, nothing plays and the request bits stay set for a later call.
		if (!Audio.muted && (soundFlags & 0xf) != 0) {
			if ((soundFlags & 1) != 0) {
				// The same track already looping is left alone unless 0x20 forces a restart; the
				// music bit is then cleared, so a later effect request is still served.
				if ((soundFlags & 0x20) == 0 && pendingMusic == currentMusic && Audio.looping[0]) {
					soundFlags &= ~1;
					return false;
				}
				soundFlags &= ~0x20;
				currentMusic = pendingMusic;
				// Resetting currentSfx lets the next effect play even if it repeats the last id.
				currentSfx = -1;
				// Without the play-once flag 0x10, the music channel loops.
				Audio.looping[0] = (soundFlags & 0x10) == 0;
				Audio.stop(0);
				Audio.play(0, "audio/midi", pendingMusic);
				soundFlags &= ~1;
			} else if ((soundFlags & 0xe) != 0) {
				// An effect equal to the last one played is skipped, and its bits stay set until
				// currentSfx changes.
				if (pendingSfx == currentSfx) {
					return false;
				}
				currentSfx = pendingSfx;
				sfxChannel = channel;
				Audio.looping[channel] = false;
				Audio.stop(channel);
				Audio.play(channel, "audio/x-wav", pendingSfx);
				soundFlags &= ~0xe;
			}
			// Clears Engine bit 8, which pollChannels would otherwise read as a cue to restart the
			// music.
			Engine.requestFlags &= ~8;
			return false;
		}
		return false;
	}

	/**
	 * Stops every channel, turns off looping and drops pending ids and the channel bits; 0x10,
	 * 0x20 and the mute bits in soundFlags are kept.
	 */
	static void stopAll(int mode) {
		Audio.stop(0);
		for (int i = 0; i <= 3; i++) {
			Audio.stop(i);
		}
		soundFlags &= ~0xf;
		Audio.looping[0] = false;
		for (int i = 0; i <= 3; i++) {
			Audio.looping[i] = false;
		}
		// 0x100 keeps the current ids so playback can be resumed
		if ((mode & 0x100) == 0) {
			currentMusic = -1;
			currentSfx = -1;
		}
		pendingMusic = -1;
		pendingSfx = -1;
	}

	/**
	 * When the music channel has finished, it raises Engine bit 0x10000; otherwise it stops each
	 * finished effect channel from 1 to 3.
	 */
	static void pollChannels() {
		if (Audio.isFinished(0)) {
			Engine.requestFlags |= 0x10000;
		} else {
			for (int i = 1; i <= 3; i++) {
				if (Audio.isFinished(i)) {
					Audio.stop(i);
					if (i == sfxChannel) {
						currentSfx = -1;
					}
				}
			}
		}
		// 0x10008 tests bits 0x10000 and 8 together.
		if ((Engine.requestFlags & 0x10008) == 0) {
			return;
		}
		// While muted, both bits are dropped, so no restart is queued.
		if (isMuted()) {
			Engine.requestFlags &= ~0x10008;
			return;
		}
		boolean restart = false;
		if ((Engine.requestFlags & 0x10000) != 0) {
			Engine.requestFlags &= ~0x10000;
		}
		// Only bit 8 can cause a restart, and only when music was looping (no play-once flag) and
		// a track id is current; bit 0x10000 on its own is just cleared.
		if ((Engine.requestFlags & 8) != 0) {
			restart = (soundFlags & 0x10) == 0 && currentMusic != -1;
			Engine.requestFlags &= ~8;
		}
		if (restart) {
			// 33 is 0x21: the music bit plus 0x20, so processPlaying skips its same-track check
			// and replays the track.
			requestSound(currentMusic, 33);
		}
	}

	/**
	 * Queues a mute or unmute for processPlaying and returns its argument unchanged.
	 */
	private static boolean requestMute(boolean mute) {
		if (mute) {
			soundFlags |= 0x80;
		} else {
			soundFlags |= 0x40;
		}
		return mute;
	}

	/**
	 * A queued unmute or mute overrides Audio.muted, so a request made right after queuing an
	 * unmute is not dropped.
	 */
	private static boolean isMuted() {
		boolean muted;
		if ((soundFlags & 0x40) != 0) {
			muted = false;
		} else if ((soundFlags & 0x80) != 0) {
			muted = true;
		} else {
			muted = Audio.muted;
		}
		return muted;
	}

	/**
	 * Loads a bank's non-empty entries, each into the slot of the same number; for example, bank 2
	 * reads stageSounds[12] to [17].
	 */
	static void preloadBank(int bank) {
		int base = bank * 6;
		for (int i = 0; i < 6; i++) {
			int index = i + base;
			if (stageSounds[index] != -1) {
				loadSample(stageSounds[index], stageSounds[index], -1);
			}
		}
	}

	/**
	 * The soundResources byte is read unsigned (0-255) as the id passed to GameCore.loadResource
	 * with type 3, and the returned handle is cached in slot.
	 */
	static void loadSample(int slot, int resource, int param) {
		if (soundHandles[slot] == -1 && resource != -1) {
			soundHandles[slot] = GameCore.loadResource(soundResources[resource] & 0xff, param, 3, null);
		}
	}

	/**
	 * Unloads every loaded slot whose index is not among the bank's six stageSounds entries and
	 * returns true if any slot was freed. It returns false when soundHandles is null, and it stops
	 * at the shorter of soundHandles and soundResources.
	 */
	static boolean releaseUnused(int bank) {
		if (soundHandles == null) {
			return false;
		}
		boolean released = false;
		int offset = bank * 6;
		for (int i = 0; i < soundHandles.length && i < soundResources.length; i++) {
			if (soundHandles[i] != -1) {
				boolean unused = true;
				for (int j = 0; j < 6; j++) {
					// A slot is compared with the entry values because preloadBank loads each
					// value into the slot of the same number.
					if (i == stageSounds[j + offset]) {
						unused = false;
						break;
					}
				}
				if (unused) {
					GameCore.unloadResource(soundHandles[i], 3);
					soundHandles[i] = -1;
					released = true;
				}
			}
		}
		return released;
	}

	/**
	 * Every slot from start to the end is passed to unloadResource and then marked -1.
	 */
	private static void releaseFrom(int start) {
		if (soundHandles == null) {
			return;
		}
		int length = soundHandles.length;
		for (; start < length; start++) {
			GameCore.unloadResource(soundHandles[start], 3);
			soundHandles[start] = -1;
		}
	}

	/**
	 * Drops the sample data held by each sprite's clip and alternate clip, optionally seeking them
	 * back to 0; null sprites are skipped.
	 */
	private static void detachClips(boolean rewind) {
		if (entities != null) {
			for (int i = 0; i < entities.length; i++) {
				if (entities[i] != null) {
					Sprite sprite = entities[i];
					sprite.clip.data = null;
					if (rewind) {
						sprite.clip.seek(0);
					}
					if (sprite.altClip != null) {
						sprite.altClip.data = null;
						if (rewind) {
							sprite.altClip.seek(0);
						}
					}
				}
			}
		}
	}

	/**
	 * Slots 0-2 stay loaded; everything from slot 3 on is unloaded, and clips are rewound.
	 */
	static void releaseSounds() {
		releaseFrom(3);
		detachClips(true);
	}

	/**
	 * resource is a sound handle, used as an index into GameCore.resources; -1 only records the
	 * sample id and leaves the clip untouched.
	 */
	private static void setVoiceSample(int sampleId, int index, int resource) {
		entities[index].sampleId = sampleId;
		if (resource == -1) {
			return;
		}
		entities[index].clip.data = (byte[]) GameCore.resources[resource];
		entities[index].clip.seek(-65536);
	}

	// centre of the 32-pixel cell that holds the value
	static int calcRowOffset(int value) {
		// Example: value 70 gives 70/32 = 2, shifted to 64, plus 16 = 80; integer division
		// truncates toward zero, so -10 also yields 16.
		return (value / 32 << 5) + 16;
	}

	/**
	 * Linear scan that returns the first sprite with a matching id, or null.
	 */
	private static Sprite findVoiceById(int id) {
		for (int i = 0; i < entities.length; i++) {
			Sprite e = entities[i];
			if (e.id == id) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Must run before the voice and level methods, since it allocates the tables and animations
	 * they use. flagBuffer[3] picks which flag bytes seed the level and counters: 0 reads bytes 19,
	 * 21 and 22, anything else reads 4, 5 and 6.
	 */
	static void init() {
		stopAll(0);
		cursorX = GameCore.bgX;
		cursorY = GameCore.maxCnt;
		GameCore.loadStrings(11);
		messages = GameCore.strings;
		hudTimer = 0;
		stateFlags = 66;
		endState = 0;
		if (flagBuffer[3] == 0) {
			currentLevel = flagBuffer[19];
			// Level 19 with bit 4 of flagBuffer[0] set consumes that bit and becomes 23.
			if (currentLevel == 19 && (flagBuffer[0] & 4) != 0) {
				flagBuffer[0] &= ~4;
				currentLevel = 23;
			}
			// Masking with 0xff reads the byte as 0-255 rather than as a signed value.
			pageMax = flagBuffer[21] & 0xff;
			itemMax = flagBuffer[22] & 0xff;
		} else {
			currentLevel = flagBuffer[4];
			pageMax = flagBuffer[5] & 0xff;
			itemMax = flagBuffer[6] & 0xff;
		}
		scoreVideo = 0;
		lifeCount = 0;
		gemCount = 0;
		// The chosen level is written back into flagBuffer[1] before the first 127 flags are
		// synced.
		flagBuffer[1] = (byte) currentLevel;
		for (int i = 0; i < 127; i++) {
			GameCore.syncFlag(flagBuffer, i, flags2);
		}
		kindData = new int[17];
		noteTable = new int[10];
		noteTimes = new int[noteTable.length];
		noteSlots = new int[noteTable.length];
		noteValues = new int[noteTable.length];
		pathfinder = new Pathfinder(6);
		levelData = new Entity[6];
		playerAnimation = new Animation(0);
		playerAnimation.setType(0);
		levelData[0] = playerAnimation;
		partnerAnimation = new Animation(1);
		partnerAnimation.setType(1);
		levelData[1] = partnerAnimation;
		// Slots 2 to 5 get animation types 7 to 10.
		for (int i = 2; i <= 5; i++) {
			levelData[i] = new Animation(i);
			((Animation) levelData[i]).setType(7 + (i - 2));
		}
		// A page or item maximum of 0 disables the animation in slot 4 or 5.
		if (pageMax == 0) {
			((Animation) levelData[4]).setEnabled(false);
		}
		if (itemMax == 0) {
			((Animation) levelData[5]).setEnabled(false);
		}
		pendingAnimation = null;
		stateFlags &= ~0x80;
		// Reseeds the shared random generator from its own next value.
		Audio.random.setSeed(Audio.random.nextInt());
	}

	static void shutdown() {
		// Clearing 0x6000 first makes releaseLevel take its full-release path.
		stateFlags &= ~0x6000;
		releaseLevel();
		if (messages != null) {
			for (int i = 0; i < messages.length; i++) {
				messages[i] = null;
			}
			// GameCore.strings is only cleared if it still holds the array that init took from it.
			if (messages == GameCore.strings) {
				GameCore.strings = null;
			}
			messages = null;
		}
		kindData = null;
		noteTable = null;
		noteTimes = null;
		noteSlots = null;
		noteValues = null;
		// Frees every sample outside the current Engine.stage bank before all audio stops.
		releaseUnused(Engine.stage);
		stopAll(0);
		if (levelData != null) {
			for (int i = 0; i < levelData.length; i++) {
				if (levelData[i] != null) {
					levelData[i].release();
					levelData[i] = null;
				}
			}
			levelData = null;
		}
		GameCore.release(pathfinder);
		pathfinder = null;
		playerAnimation = null;
		partnerAnimation = null;
	}

	private static void startVoice() {
		// A fresh start needs neither 0x8000 nor 0x80000 set; 0x80000 is cleared at the end, so it
		// spares only one call.
		boolean fresh = (stateFlags & 0x88000) == 0;
		if (fresh) {
			initSlots(0, 0);
		}
		int slot = computeVoiceIndex(0, 0, 0);
		if (fresh) {
			// computeVoiceIndex returns 141 for sprite 0, so the handle in slot 141 becomes that
			// sprite's clip data.
			setVoiceSample(0, 0, soundHandles[slot]);
			entities[0].resetAnimation();
			animParams[0] = 0;
			animParams[1] = 0;
			animParams[2] = 0;
			animParams[3] = 0;
			animParams[4] = 0;
			animParams[5] = 1;
			animParams[6] = 0;
			entities[0].setAnimation(animParams);
			entities[0].flags |= 0x2000;
			entities[0].applyAnimation();
			findFrame(0, 15);
			findFrame(0, 16);
			setBit(124, true);
		} else {
			entities[0].setActive(false);
		}
		stateFlags &= ~0x80000;
	}

	/**
	 * With 0x8000 set, sprite 0's target gets a velocity whose size is frame value 2 of its state.
	 * Its sign comes from attackMode when 0x2000 is set, and otherwise from facing.
	 */
	private static void updateVoices() {
		if ((stateFlags & 0x8000) != 0) {
			Sprite target = entities[0].target;
			int speed = frameValue(target.state, 2);
			int velocity;
			if ((stateFlags & 0x2000) != 0) {
				int extraFlags;
				// When frame value 0 is 2, the extra draw flags come from row 9 of the tile table
				// at slot-4; otherwise they come from frame value 5.
				if (frameValue(target.state, 0) == 2) {
					extraFlags = getTileIndex(9, target.slot - 4);
					if (isMidRange(target.kind) && attackMode == 0) {
						// A mid-range kind with no attack active flags the target and raises
						// 0x20000 in stateFlags.
						target.flags |= 0x8000000;
						stateFlags |= 0x20000;
					}
				} else {
					extraFlags = frameValue(target.state, 5);
				}
				if (attackMode != 0) {
					target.drawFlags |= extraFlags;
					if (isMidRange(target.kind)) {
						target.drawFlags |= 0x20;
					}
					velocity = speed;
				} else {
					velocity = -speed;
				}
			} else {
				if (facing != 0) {
					velocity = speed;
				} else {
					velocity = -speed;
				}
			}
			target.setVelocity(velocity);
		}
		// levelCell gives the number of slots to update, numbered from 4.
		int count = levelCell(currentLevel, 8);
		for (int i = 0; i < count; i++) {
			int slot = i + 4;
			int index = findActiveVoice(slot);
			// With no active sprite for the slot, a kind from the tile table is initialised and
			// its samples are loaded with no draw flags; otherwise the live sprite's kind and draw
			// flags choose the samples.
			if (index == -1) {
				int kind = getTileIndex(1, i);
				initSlots(slot, kind);
				computeVoiceIndex(slot, kind, 0);
			} else {
				computeVoiceIndex(slot, entities[index].kind, entities[index].drawFlags);
				entities[index].setActive(true);
			}
			findFrame(slot, 1);
			// Looks up frames 3, 6, 9, 12, 15 and 18 for the slot.
			for (int round = 0; round < 6; round++) {
				findFrame(slot, 3 + round * 3);
			}
		}
	}

	/**
	 * Loads a sprite's voice sample into slot 141+spriteIndex and its path sample into
	 * 127+spriteIndex, then returns the voice slot. Each per-sprite table holds two entries at
	 * spriteIndex*2, and the second entry is chosen by one draw-flag bit.
	 */
	static int computeVoiceIndex(int spriteIndex, int kind, int drawFlags) {
		int spriteId = getObjectCell(kind, 3);
		int base = spriteIndex << 1;
		// Draw flag 0x20 selects the second palette entry.
		int coreId = (drawFlags & 0x20) != 0 ? 1 : 0;
		int paletteIndex = objPalette[base + coreId];
		int sample = resetTable[kind * 6 + paletteIndex];
		// Mid-range kinds with 0x20 set use the next sample.
		if (isMidRange(kind) && coreId == 1) {
			sample++;
		}
		int voiceId = spriteIndex + 141;

		// each kind range has its own block of 4-short entries in the path table
		int pointer;
		int entryCount;
		if (kind == 0) {
			pointer = 0;
			entryCount = 1;
		} else if (isHighRange(kind)) {
			pointer = 244;
			entryCount = 10;
		} else if (isLowRange(kind)) {
			pointer = 204;
			entryCount = 10;
		} else if (isSpecialKind(kind)) {
			pointer = 104;
			entryCount = 25;
		} else {
			pointer = 4;
			entryCount = 25;
		}
		// Bits 0-1 of drawFlags choose which key pair the path search matches.
		int moving = (drawFlags & 3) != 0 ? 1 : 0;
		short pathSample = -1;
		// Stops at the first entry whose first two shorts match the key pair; with no match,
		// pathSample stays -1.
		for (int iter = 0; iter < entryCount; iter++) {
			if (pathTable[pointer] == voiceKeys[base + moving] && pathTable[pointer + 1] == repeatContTable[base + moving]) {
				pathSample = pathTable[pointer + 2];
				break;
			}
			pointer += 4;
		}

		int pathVoiceId = spriteIndex + 127;
		int repeat = hitCounts[base + ((drawFlags & 4) != 0 ? 1 : 0)];
		int height = heightSlots[base + ((drawFlags & 8) != 0 ? 1 : 0)];
		int offset = offsetsY[base + ((drawFlags & 0x10) != 0 ? 1 : 0)];
		int extra = slotG[base + ((drawFlags & 0x40) != 0 ? 1 : 0)];
		// Example: paletteIndex 1 and repeat 2, with any of height, offset or extra not -1, give
		// 338 + 16 + 4 + 1 = 359.
		int soundIndex = 338 + (paletteIndex << 3 << 1) + (repeat << 1) + (height == -1 && offset == -1 && extra == -1 ? 0 : 1);

		loadSample(voiceId, spriteId, sample);
		loadSample(pathVoiceId, pathSample, soundIndex);
		return voiceId;
	}

	/**
	 * Returns the index of the first sprite with flag 8 and a matching slot, or -1.
	 */
	static int findActiveVoice(int slot) {
		for (int i = 0; i < entities.length; i++) {
			Sprite e = entities[i];
			if ((e.flags & 8) != 0 && e.slot == slot) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * With neither 0x2000 nor 0x4000 set, all level tables and images are dropped and endState
	 * goes to 0. Otherwise only slots from 3 on are unloaded, clips are detached without
	 * rewinding, endState becomes 10 and 0x200 is raised.
	 */
	private static void releaseLevel() {
		GameCore.flushResources();
		if ((stateFlags & 0x6000) == 0) {
			releaseSounds();
			voiceKeys = null;
			repeatContTable = null;
			objPalette = null;
			hitCounts = null;
			heightSlots = null;
			offsetsY = null;
			slotG = null;
			spriteFrames = null;
			slotWidth = null;
			slotY = null;
			slotHeight = null;
			slotType = null;
			slotState = null;
			slotFrame = null;
			markerX = null;
			markerY = null;
			pointsX = null;
			pointsY = null;
			slotX = null;
			slotTimer = null;
			slotValue = null;
			slotTarget = null;
			if (images != null) {
				for (int i = 0; i < images.length; i++) {
					if (images[i] != null) {
						images[i].release();
						images[i] = null;
					}
				}
			}
			endState = 0;
			return;
		}
		releaseFrom(3);
		detachClips(false);
		endState = 10;
		stateFlags |= 0x200;
	}
}
