import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

	private static Image backImage;

	static Image logoImage;

	public static int cursorIndex = 0;

	public static int modeA = 1, modeB = 2;

	public static int modeNone = 0;

	public static int MODE_NONE = 0;

	static int selectedIndex;
	static int cursorPos;
	static short menuCount;
	static int savedValues[] = new int[6];

	static long savedTimer;

	static int actionCounterPhase;

	static short shortTable[];
	static int bufferPos;
	static boolean flagsArray[];

	static int selectedIndex2;

	static boolean drawTitle;
	static boolean flagClean;

	static int levelIndex;
	static boolean finished;
	static int cashAmount;
	static long elapsedMillis;

	static Sprite ballSprite;

	static Sprite leftFlipperAnim;

	static Sprite backgroundSprite;

	static Sprite ball;

	static Sprite bitmapDrawer;

	static int slotIndex;
	static int rollValue;
	static int rangeStart;
	static int rolledIndex;
	static int rangeEnd;

	static int bestPlayer;

	static int tickCount;

	static long elapsedTime;

	static boolean paused;

	static boolean dirty;

	static int lives;

	static int score;

	static int activeCount;

	static byte optionBits;

	static byte[] paletteRed;
	static byte[] flagBytes;
	static byte[] angleTableA;
	static int bonusValue;

	static short[] frameStarts;

	static short[] frameLengths;

	static byte[] angleTableB;

	static boolean[] frameVisited;
	static boolean[] frameLocked;

	static boolean[] dropTargets;
	static byte[] bumperData;

	static long ballLaunchTime;

	static long accumulator;

	static byte priceMultiplier;

	static int flags;

	static int bonusLevel;

	static int[] angleTable;

	static boolean[] chosenFlags;

	static boolean bonusGranted;

	static int timerValue;

	static boolean cleared[];

	static byte comboLevel;

	static boolean comboStarted;

	static boolean flagF;

	static int fieldM;

	static Vector activeBalls;

	static int fieldO;
	static byte hintIndex;

	static byte bonusStage;

	static int cooldownCount;

	static boolean gridDirty;

	static int ballAngle;

	static boolean[] holes;

	static boolean[] altFlags;

	static boolean completed;

	static boolean dialogPending;

	static int dialogMode;

	static boolean popupVisible;
	static boolean popupRedraw;
	static String popupTitle;
	static String popupText;

	static int pendingEvent;

	static long countdownValue;

	static int[] actionCounters;

	static int[] actionDelays;

	static byte[] chimeIds;

	static byte[] chimeVolumes;

	static boolean messageAccepted;
	static boolean questionAnswered;

	static byte loadedSpriteSet;

	static int messageWidth;

	static int gameState;

	static byte[][] strings;
	static Image[] images;

	static int cameraX;
	static int cameraY;

	static int drawCol;
	static int drawRow;
	static Graphics graphics;

	private static void setOption(int n, boolean flag)
	{
		int i = n != 1 ? 41 : 42;
		// Option 1 uses bit 2 and tile 42, option 2 uses bit 4 and tile 41, matching the masks
		// readOptions tests.
		optionBits = (byte)(!flag ? optionBits & ~(1 << n) : optionBits | 1 << n);
		setTileType(i, flag ? 1 : 4, 0);
	}

	private static int writeOptions(byte[] data, int pos) {
		data[pos++] = optionBits;
		return pos;
	}

	private static int readOptions(byte[] data, int pos) {
		optionBits = data[pos++];
		setOption(1, (optionBits & 2) != 0);
		setOption(2, (optionBits & 4) != 0);
		return pos;
	}

	private static void setTileType(int tile, int type, int color) {
		flagBytes[tile] = (byte) type;
		paletteRed[tile] = (byte) color;
	}

	private static void resetTiles(boolean flag) {

		// tiles 63..68 keep their state
		for (int i = 32; i < 124; i++) {

			if (i < 63 || i > 68) {
				flagBytes[i] = 4;
				angleTableA[i] = (byte) 0x40;
				paletteRed[i] = 0;
			}

		}

		for (int i = 0; i < bonusValue; i++) {
			frameVisited[i] = false;
			bumperData[i] = 0;
		}

		// Passing true also clears both option bits in optionBits, not only their tiles.
		if (flag) {
			setOption(1, false);
			setOption(2, false);
		} else {
			setOption(1, (optionBits & 2) != 0);
			setOption(2, (optionBits & 4) != 0);
		}

		for (int i = 0; i < hintIndex && i < 2; i++) {
			setTileType(56 + i, 1, 0);
		}

	}

	private static void activateSlot(int slot, boolean locked) {
		if (!frameVisited[slot]) {
			frameVisited[slot] = true;
			bumperData[slot] = 0;
			frameLocked[slot] = locked;
			setTileFlags(slot, 0x80);
		}
	}

	private static void tick() {

		accumulator += 50L;

		long l = elapsedMillis / 100L;
		boolean flag2 = false;

		// Frames advance only when the 100 ms step changes, not on every 50 ms tick.
		if (l != ballLaunchTime) {
			flag2 = true;
			ballLaunchTime = l;
		}

		for (int i = 0; i < 123; i++)
			angleTableA[i] &= -64;

		for (int i = 0; i < bonusValue; i++) {

			if (frameVisited[i]) {

				// frameLengths[frameStarts[i]] is the frame count, followed by one angleTableB
				// offset per frame; each angleTableB entry is a tile count followed by the tiles.
				short s = frameLengths[frameStarts[i]];
				int j = bumperData[i];

				if (s > j) {

					short s1 = frameLengths[frameStarts[i] + (1 + j)];
					int k = angleTableB[s1];

					for (drawCol = 0; drawCol < k; drawCol++) {

						int ts = angleTableB[(s1 + 1) + drawCol];

						if (ts < 0) {
							continue;
						}

						angleTableA[ts] |= 0x20;

					}

				}

				if (flag2) {
					bumperData[i]++;
				}

				// An unlocked slot finishes when its last frame is passed; a locked one loops from
				// frame 0.
				if (bumperData[i] >= s) {

					if (!frameLocked[i]) {
						isSlotFinished(i, true);
					}

					bumperData[i] = 0;

				}

			}

		}

	}

	/**
	 * Uses the static drawCol and drawRow as counters, as do tick and the timer loops, so none of
	 * them may be called from inside another's loop.
	 */
	private static void setTileFlags(int slot, int flag) {
		for (drawCol = 0; drawCol < frameLengths[frameStarts[slot]]; drawCol++) {

			short s = frameLengths[frameStarts[slot] + (1 + drawCol)];
			int k = angleTableB[s];

			for (drawRow = 0; drawRow < k; drawRow++) {

				int tile = angleTableB[(s + 1) + drawRow];

				if (tile > 0) {
					angleTableA[tile] = (byte) flag;
				}

			}

		}

	}

	private static void deactivateSlot(int slot) {

		if (frameVisited[slot]) {

			setTileFlags(slot, 0x40);

			frameVisited[slot] = false;
			bumperData[slot] = 0;

		}

	}

	private static void drawTiles(int part, boolean full) {

		long t = elapsedMillis / 100L;

		graphics.setClip(1, 19, 126, 132);

		int k;
		int i1;

		if (part == 0) {

			k = full ? 0 : 28;
			i1 = 93;

		} else {

			k = 93;
			i1 = 124;

		}

		for (int i2 = k; i2 < i1; i2++) {

			int bite = flagBytes[i2];

			if (bite == 4 && (angleTableA[i2] & 128) == 0) {
				continue;
			}

			// Bit 0x80 means the tile belongs to an active slot animation, which draws it only in
			// frames where tick set 0x20.
			if ((angleTableA[i2] & 128) != 0) {

				if ((angleTableA[i2] & 32) != 0) {
					ballSprite.drawFrame(61 - cameraX + 0 + 1, 91 - cameraY + 19 + 2, 1, 2, i2, 0, false);
				}

			} else {

				if ((bite & 7) == 7) {

					leftFlipperAnim.drawAt(61 - cameraX + 0 + 1, 91 - cameraY + 19 + 2, true);

				} else if (bite == 6) {
					flagBytes[i2] = 3;
				} else if (bite == 10) {
					flagBytes[i2] = 5;
				} else {
					// blinking tiles are shown during the first half of their period
					if (bite == 1 || bite == 8 || bite == 3 || bite == 5 || bite == 9
							|| (bite == 2 && t % (paletteRed[i2] << 1) < paletteRed[i2])) {

						ballSprite.drawFrame(61 - cameraX + 0 + 1, 91 - cameraY + 19 + 2, 1, 2, i2, 0);

						if (bite == 3) {
							flagBytes[i2] = 4;
						} else if (bite == 8) {
							flagBytes[i2] = 3;
						} else if (bite == 5) {
							flagBytes[i2] = 6;
						} else if (bite == 9) {
							flagBytes[i2] = 10;
						}

					}

				}

			}

		}

	}

	private static void fillTiles(int tile, int n, int type)
	{
		// Sets n+1 tiles, tile through tile+n, so n=0 sets one tile; type 2 gets blink period 2.
		for (int i = tile + n; i >= tile; i--) {
			setTileType(i, type, type != 2 ? 0 : 2);
		}
	}

	private static void triggerSlot(int slot, boolean mark, boolean locked) {
		activateSlot(slot, locked);
		if (mark) {
			flagF = true;
		}
	}

	private static void clearSlots() {
		for (int i = 0; i < bonusValue; i++) {
			frameVisited[i] = false;
			bumperData[i] = 0;
		}
	}

	private static void saveSlots() {
		for (slotIndex = 0; slotIndex < bonusValue; slotIndex++) {
			dropTargets[slotIndex] = frameVisited[slotIndex];
		}
		// Snapshots the three chime ids into chimeVolumes along with the slot states.
		copyBuffers();
	}

	/**
	 * Restored slots come back locked, so they keep looping instead of finishing.
	 */
	private static void restoreSlots() {
		for (slotIndex = 0; slotIndex < bonusValue; slotIndex++) {
			deactivateSlot(slotIndex);
			if (dropTargets[slotIndex]) {
				activateSlot(slotIndex, true);
			}
		}
		if (actionDelays[0] == -1 && !gridDirty) {
			setTileType(32, 4, 0);
		}
		restoreBoard();
	}

	private static int getBonusLimit(boolean isRed)
	{
		return isRed ? 3000000 : 30000000;
	}

	/**
	 * Red values are one hundredth of the other set, e.g. 7 hits gives 7500 or 750000; zero or
	 * fewer gives 0.
	 */
	private static int getReward(int id, int count, boolean isRed)
	{
		int i = 0;

		switch (id) {
		case 1:
			if (count > 0) {
				if (count <= 5) {
					i = isRed ? 2500 : 250000;
				} else if (count <= 10) {
					i = isRed ? 7500 : 750000;
				} else if (count <= 15) {
					i = isRed ? 15000 : 1500000;
				} else if (count <= 19) {
					i = isRed ? 25000 : 2500000;
				} else {
					i = isRed ? 49500 : 4950000;
				}
			}
			break;
		}

		return i;
	}

	private static void updateChances() {
		int lit = 0;
		for (int i = 1; i < 8; i++) {
			if (altFlags[i]) {
				lit++;
			}
		}
		int share;
		if (lit == 7) {
			// All seven lit adds 13<<16 to the last weight; the -1 share then adds 3932 to weights
			// 0..5 instead of setting 6..12.
			angleTable[13] += 851968;
			share = -1;
		} else {
			// 16.16 fixed point share of the remaining chance
			share = (49 / (7 - lit) << 16) / 100;
		}
		for (int i = 6; i < 13; i++) {
			if (share == -1) {
				if (i - 6 < 6) {
					angleTable[i - 6] += 3932;
				}
			} else if (altFlags[i - 6 + 1]) {
				angleTable[i] = 0;
			} else {
				angleTable[i] = share;
			}
		}
		if (bonusGranted) {
			angleTable[2] += angleTable[0];
			angleTable[0] = 0;
		}
	}

	private static void addChances(int[] values) {
		for (int i = 0; i < values.length; i++) {
			angleTable[i] += (values[i] << 16) / 100;
		}
	}

	private static void copyChances() {
		for (int i = 0; i < 14; i++) {
			angleTable[0 + i] = angleTable[i];
		}
	}

	// picks a weighted random index among the allowed ones
	private static void rollChance(int[] weights) {
		rolledIndex = -1;
		// Weights are 16.16 fractions of 65536, and index 13 takes whatever remains up to 65536. A
		// draw that hits no range, or hits an index not allowed in chosenFlags, draws again, so at
		// least one allowed index must be reachable or this never ends.
		while (rolledIndex == -1 || !chosenFlags[rolledIndex]) {
			rollValue = randomRange(0, 65536);
			rangeStart = 0;
			for (int i = 0; i < 14; i++) {
				rangeEnd = rangeStart + weights[i];
				if (i == 13) {
					rangeEnd = 65536;
				}
				if (rollValue >= rangeStart && rollValue < rangeEnd) {
					rolledIndex = i;
					break;
				}
				rangeStart += weights[i];
			}
		}
	}

	private static void resetCombo() {
		comboLevel = 0;
		copyChances();
		comboStarted = false;
		fillTiles(58, 3, 4);
	}

	private static boolean allCleared() {
		for (int i = 0; i < 3; i++) {
			if (!cleared[i]) {
				return false;
			}
		}
		return true;
	}

	private static void resetCleared(int type) {
		for (int i = 0; i < 3; i++) {
			setTileType(80 + i, type, type == 2 ? 2 : 0);
			cleared[i] = false;
		}
	}

	/**
	 * Writes four bytes, combo level then three cleared flags; readCombo must read them in the
	 * same order.
	 */
	private static int writeCombo(byte[] data, int pos) {
		data[pos++] = comboLevel;
		for (int i = 0; i < 3; i++) {
			data[pos++] = cleared[i] ? (byte) 1 : (byte) 0;
		}
		return pos;
	}

	private static int readCombo(byte[] data, int pos) {
		comboLevel = data[pos++];
		for (int i = 0; i < 3; i++) {
			cleared[i] = data[pos++] == 1;
			if (cleared[i]) {
				setTileType(80 + i, 1, 0);
			}
		}
		if (comboLevel > 1) {
			// Level 2 lights tile 58, level 3 tile 59 and so on.
			setTileType(58 + (comboLevel - 1 - 1), 1, 0);
		}
		return pos;
	}

	private static void showPopup(String title, String text) {
		popupTitle = title;
		popupText = text;
		popupVisible = true;
		popupRedraw = true;
	}

	// packs type (4 bits), value in tens (4 bits) and amount (24 bits)
	private static void queueEvent(int type, int value, int amount) {
		if (pendingEvent != 0) {
			return;
		}
		// Packs type into the top 4 bits, value rounded up to tens into the next 4 and amount into
		// the low 24, e.g. value 25 becomes 3. Value must be at most 150 for the tens to fit in 4
		// bits; a second event is dropped while one is still pending.
		pendingEvent = type << 28 | (value + 9) / 10 << 24 | amount & 0xffffff;
	}

	private static boolean updateCountdown(int mode, int value, int high) {
		long next;
		if (mode == 0) {
			// Mode 0 keeps the low 30 bits of value and puts high above them; mode 1 only tests
			// for expiry, and any other mode parks the countdown at -32768.
			countdownValue = value & 0x3fffffff;
			next = countdownValue | high << 30;
		} else {
			if (mode == 1) {
				return countdownValue <= 0L;
			}
			next = -32768L;
		}
		countdownValue = next;
		return false;
	}

	private static void resetTimers() {
		for (drawCol = 0; drawCol < 25; drawCol++) {
			actionCounters[drawCol] = 0;
			actionDelays[drawCol] = -1;
		}
	}

	/**
	 * A delay of -1 disables the slot and 0 marks it as fired; other delays are in seconds, stored
	 * in ms, so 2 seconds fires after 40 ticks of 50 ms.
	 */
	private static void setTimer(int slot, int seconds) {
		if (seconds != -1) {
			seconds *= 1000;
		}
		actionCounters[slot] = 0;
		actionDelays[slot] = seconds;
	}

	private static void updateTimers() {
		for (drawCol = 0; drawCol < 25; drawCol++) {
			if (actionDelays[drawCol] != -1 && actionDelays[drawCol] != 0) {
				actionCounters[drawCol] += 50;
				if (actionCounters[drawCol] >= actionDelays[drawCol]) {
					actionDelays[drawCol] = 0;
				}
			}
		}
	}

	private static void clearActiveCount() {
		if (timerValue == 0) {
			activeCount = 0;
		}
	}

	private static void copyBuffers()
	{
		System.arraycopy(chimeIds, 0, chimeVolumes, 0, 3);
	}

	private static int writeChimes(byte[] data, int pos) {
		System.arraycopy(chimeIds, 0, data, pos, 3);
		return pos + 3;
	}

	private static int readChimes(byte[] data, int pos) {
		for (int i = 0; i < 3; i++) {
			chimeIds[i] = data[pos++];
			chimeVolumes[i] = 0;
		}
		return pos;
	}

	private static boolean checkChimesComplete() {
		if ((flags & 1) != 0 && allChimesEqual(0, 3)) {
			setTimer(11, 0);
			completed = true;
			return true;
		}
		return false;
	}

	private static boolean allChimesEqual(int value, int count) {
		for (int i = 0; i < count; i++) {
			if (!chimeEquals(i, value)) {
				return false;
			}
		}
		return true;
	}

	private static void fillChimes(int value, int count) {
		for (int i = 0; i < count; i++) {
			chimeIds[i] = (byte) value;
		}
	}

	private static boolean chimeEquals(int index, int value) {
		return chimeIds[index] == value;
	}

	private static int countClearedChimes() {
		int count = 0;
		for (int i = 0; i < 3; i++) {
			if (chimeEquals(i, 0)) {
				count++;
			}
		}
		return count;
	}

	private static void clearChime(int index) {
		if ((flags & 1) != 0) {
			int before = countClearedChimes();
			deactivateSlot(3 + index);
			triggerSlot(6 + index, false, false);
			chimeIds[index] = 0;
			int after = countClearedChimes();
			completed = false;
			// Only a chime that was not already zero earns the award, because the count of zero
			// chimes must rise.
			if (before < after) {
				addScore(1000000L, priceMultiplier);
				addScore(0L, 3);
				showText(new StringBuffer().append(after).append(getString(125)).toString(), true, false, false, false, true);
				if (allChimesEqual(0, 3)) {
					completed = true;
					setTimer(11, 0);
				}
			}
		}
	}

	private static void clearChimes() {
		for (int i = 0; i < 3; i++) {
			chimeIds[i] = 0;
		}
	}

	private static void restoreBoard() {
		resetTiles(true);
		if (bonusStage > 0) {
			// Lights bonusStage tiles starting at 106.
			fillTiles(106, bonusStage - 1, 1);
		}
		for (int i = 0; i < 3; i++) {
			if (cleared[i]) {
				setTileType(80 + i, 1, 0);
			}
		}
		// Levels above 1 share frame 72.
		if (bonusLevel > 1) {
			backgroundSprite.setFrame(72);
		} else {
			backgroundSprite.setFrame(70 + bonusLevel);
		}
		setTileType(117, 4, 0);
		for (int i = 0; i < 3; i++) {
			if (holes[i]) {
				setTileType(85 + i, 1, 0);
			}
		}
		if (isBonusReady()) {
			triggerSlot(29, false, true);
		}
		if (isModeActive(0)) {
			setTileType(76, 2, 2);
		} else {
			setTileType(76, 4, 0);
		}
		for (int i = 0; i < ballAngle; i++) {
			setTileType(88 + i, 1, 0);
		}
		if (comboLevel > 1) {
			setTileType(58 + (comboLevel - 1 - 1), 1, 0);
		}
		if (isRampOpen()) {
			fillTiles(98, 0, 1);
			fillTiles(97, 0, 4);
		} else {
			fillTiles(98, 0, 4);
			fillTiles(97, 0, 1);
		}
		if ((optionBits & 4) != 0) {
			setOption(2, true);
		}
		if ((optionBits & 2) != 0) {
			setOption(1, true);
		}
		for (int i = 0; i < 3; i++) {
			if (chimeIds[i] != 0) {
				// Chimes above 3 still light only three tiles, from 43 + 4 per chime.
				int level = chimeIds[i];
				if (level > 3) {
					level = 3;
				}
				fillTiles(43 + i * 4, level - 1, 1);
			}
		}
		for (int i = 0; i < hintIndex; i++) {
			if (hintIndex < 3) {
				setTileType(56 + i, 1, 0);
			}
		}
		if (hintIndex > 0) {
			triggerSlot(37, false, false);
		}
		if (cooldownCount == 1) {
			triggerSlot(27, false, true);
		}
		for (int i = 0; i < 8; i++) {
			if (altFlags[i]) {
				setTileType(33 + i, 1, 0);
			}
		}
		if (bonusGranted) {
			setTileType(32, 1, 0);
		}
	}

	private static void setFieldM(int value) {
		// Ignored while paused.
		if (paused) {
			return;
		}
		fieldM = value;
	}

	private static void showMessage(String text, boolean clear) {
		queueMessage(text, clear);
	}

	private static void queueMessage(String text, boolean clear) {
		// Messages are ignored in state 23.
		if (gameState == 23) {
			return;
		}
		dirty = true;
		if (gameState == 1 || gameState == 6) {
			flagClean = true;
		}
		if (clear) {
			clearMessages();
		}
		activeBalls.addElement(text);
		fieldO = 0;
	}

	private static void showDialog(String first, String second, int mode) {
		dirty = true;
		messageAccepted = false;
		// A dialog replaces any queued messages with its two lines.
		clearMessages();
		activeBalls.addElement(first);
		activeBalls.addElement(second);
		fieldO = 0;
		dialogMode = mode;
		dialogPending = true;
	}

	private static void clearMessages() {
		activeBalls.removeAllElements();
	}

	private static String getString(int index) {
		// Decodes with the platform default encoding.
		return new String(strings[index]);
	}

	private static void loadSpriteSet(int set) {
		if (loadedSpriteSet == (byte) set) {
			return;
		}
		loadedSpriteSet = (byte) set;
		// Drops the old sheet before loading so both are not held in memory at once.
		images[18] = null;
		System.gc();
		loadPackImage("/SPRITE.pak", 18, 5, set);
	}

	private static void showText(String text, boolean clear, boolean ampersand) {
		showText(text, clear, ampersand, false);
	}

	private static void showText(String text, boolean clear, boolean ampersand, boolean extra) {
		showText(text, clear, ampersand, extra, false);
	}

	private static void showText(String text, boolean clear, boolean ampersand, boolean extra, boolean bar) {
		showText(text, clear, ampersand, extra, bar, false);
	}

	private static void showText(String text, boolean clear, boolean ampersand, boolean extra, boolean bar, boolean dot) {
		StringBuffer buffer;
		String prefix;
		if (dot) {
			if (bar) {
				buffer = new StringBuffer();
				prefix = "|.";
			} else if (ampersand) {
				buffer = new StringBuffer();
				prefix = "&.";
			} else {
				buffer = new StringBuffer();
				prefix = "@.";
			}
		} else if (bar) {
			buffer = new StringBuffer();
			prefix = "|_";
		} else if (ampersand) {
			buffer = new StringBuffer();
			prefix = "&_";
		} else {
			buffer = new StringBuffer();
			prefix = "@_";
		}
		showMessage(buffer.append(prefix).append(text).toString(), clear);
	}

	private static void showMenuText(String text, boolean clear, int columns) {
		showMenuText(text, clear, columns, false);
	}

	private static void showMenuText(String text, boolean clear, int columns, boolean dot) {
		// Width counts two units per column plus one, so 3 columns give 7.
		messageWidth = 1 + (columns << 1);
		StringBuffer buffer;
		String prefix;
		if (dot) {
			buffer = new StringBuffer();
			prefix = "[.";
		} else {
			buffer = new StringBuffer();
			prefix = "[_";
		}
		showMessage(buffer.append(prefix).append(text).toString(), clear);
	}

	private static void showQuestion(String text, boolean clear) {
		questionAnswered = false;
		showMessage(new StringBuffer().append("?.").append(text).toString(), clear);
	}

	private static void showDummyMenu(boolean clear, int columns) {
		messageWidth = 1 + (columns << 1);
		showMessage("[_#Cdummy", clear);
		drawTitle = true;
	}


}
