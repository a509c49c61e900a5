import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {

	
	private static Image backImage;
	public static int modeA = 1;
	public static int modeB = 2;
	public static int modeNone = 0;
	static int cursorPos;
	static Sprite backgroundSprite;
	static Sprite playerSprite;
	static Sprite ball;
	static Sprite bossUnit;
	static int phase;
	static long elapsedTime;
	static int[] ballSpeeds;
	static boolean blinkOn2;
	static long[] chimeTimes;
	static byte[] angleTableA;
	static byte[] angleTableB;
	static int[] angleTable;
	static int bonusLevel2;
	static int mode;
	static int cursorW;
	static int bonusCount;
	static boolean[][] collisionMap;
	static boolean drawTitle;
	static int chimeIndex;
	static boolean[] chimeDone;
	static int[][] ballStates;
	static int currentPhase;
	static int cursorTarget;
	static int prevState;
	static char[] charBuffer;
	static byte[][] chunkData;
	static byte[][] strings;
	static Image[] images;
	static int[] frameX;
	static int[] cosTable;
	static int[] frameW;
	static int[] atanTable;
	static byte[] frameBytes;
	static int[] palette;
	static int frameCols;
	static int frameRows;
	static int frameCount;
	static boolean confirmed;
	static int cursorRow;
	static int cursorCol;
	static int frameCmd;
	static int frameTimer;
	static int hudX;
	static int hudY;
	static int cellW;
	static int cellH;
	static int hudMode;
	static int hudStyle;
	static int clipW;
	static int clipH;
	static int bonusX2;
	static int bonusY2;
	static int bonusCount3;
	static byte[] frameBytes2;
	static String currentPakName;
	static int lastLoadedIndex;
	static int lastTargetScore;
	static int levelStage;
	static boolean adPlayed;
	static short[][] ballFrames;
	static short[][] ballFrameOffsets;
	static int savedLevel;
	static boolean soundEnabled;
	static int currentTrack;
	static int trackCount;
	static Player[] audioPlayers;
	static InputStream audioStream;
	static String audioPath;
	static int audioState;
	static int[] entryOffsets;
	static int headerSize;
	static int[] entrySizes;
	static int drawCol;
	static int drawRow;
	static Random random;
	static int randomTemp;
	static Graphics graphics;
	
	/**
	 * Returns 1 when the slot is already filled or loading worked; -1 on a short read, too few
	 * frames or any exception.
	 */
	private static int loadImage(String pakPath, int imageIndex, int chunkIndex, int minFrame, boolean openFirst, boolean closeFirst) {
		try {
			byte[] buf;
			if (images[imageIndex] != null) {
				return 1;
			}
			if (openFirst) {
				openPak(pakPath);
			}
			openPack(chunkIndex);
			int size1 = audioStream.read() & 0xff | (audioStream.read() & 0xff) << 8;
			int size2 = audioStream.read() & 0xff | (audioStream.read() & 0xff) << 8;
			int size3 = audioStream.read() & 0xff | (audioStream.read() & 0xff) << 8;
			buf = null;
			// Bytes are laid out as head (size1), one chosen middle section (size3), tail (size2).
			// The tail comes first in the stream, so it goes to size1 + size3 and the middle is
			// filled last.
			buf = new byte[size1 + size3 + size2];
			if (audioStream.read(buf, 0, size1) != size1) {
				return -1;
			}
			if (audioStream.read(buf, size1 + size3, size2) != size2) {
				return -1;
			}
			int frames = audioStream.read() & 0xff | (audioStream.read() & 0xff) << 8;
			if (frames < minFrame) {
				return -1;
			}
			// Skip the earlier frames' middle sections
			if (minFrame != 0) {
				skipPackBytes(minFrame * size3);
			}
			if (audioStream.read(buf, size1, size3) != size3) {
				return -1;
			}
			if (closeFirst) {
				closePack();
			}
			System.gc();
			images[imageIndex] = Image.createImage(buf, 0, size1 + size3 + size2);
			return 1;
		} catch (Exception e) {
			return -1;
		}
	}
	
	private static boolean loadMathTables() {
		try {
			openPak("/MATH.pak");
			openPack(0);
			frameX = new int[257];
			for (int i = 0; i < 257; i++) {
				int b1 = audioStream.read() & 0xff;
				int b2 = audioStream.read() & 0xff;
				int b3 = audioStream.read() & 0xff;
				int b4 = audioStream.read() & 0xff;
				int val = b1 | b2 << 8 | b3 << 16 | b4 << 24;
				// Each entry is a 32-bit little-endian value. << 6 then the arithmetic >> 8 keeps
				// the low 26 bits sign-extended and divides by 4, e.g. 65536 becomes 16384.
				frameX[i] = val << 6 >> 8;
			}
			closePack();
			openPak("/MATH.pak");
			openPack(1);
			cosTable = new int[257];
			for (int i = 0; i < 257; i++) {
				int b1 = audioStream.read() & 0xff;
				int b2 = audioStream.read() & 0xff;
				int b3 = audioStream.read() & 0xff;
				int b4 = audioStream.read() & 0xff;
				int val = b1 | b2 << 8 | b3 << 16 | b4 << 24;
				cosTable[i] = val << 6 >> 8;
			}
			closePack();
			openPak("/MATH.pak");
			openPack(2);
			frameW = new int[257];
			for (int i = 0; i < 257; i++) {
				int b1 = audioStream.read() & 0xff;
				int b2 = audioStream.read() & 0xff;
				int b3 = audioStream.read() & 0xff;
				int b4 = audioStream.read() & 0xff;
				int val = b1 | b2 << 8 | b3 << 16 | b4 << 24;
				frameW[i] = val << 6 >> 8;
			}
			closePack();
			openPak("/MATH.pak");
			openPack(3);
			atanTable = new int[257];
			for (int i = 0; i < 256; i++) {
				int b1 = audioStream.read() & 0xff;
				int b2 = audioStream.read() & 0xff;
				int b3 = audioStream.read() & 0xff;
				int b4 = audioStream.read() & 0xff;
				int val = b1 | b2 << 8 | b3 << 16 | b4 << 24;
				atanTable[i] = val;
			}
			closePack();
			System.gc();
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	private static int distanceSquared(int dx, int dy) {
		return dx * dx + dy * dy;
	}
	
	/**
	 * Gives a value in [lo, hi) when hi > lo, and hi when they are equal.
	 */
	private static int randomRange(int lo, int hi) {
		if (hi != lo) {
			randomTemp = random.nextInt();
			if (randomTemp < 0) {
				randomTemp *= -1;
			}
			return lo + randomTemp % (hi - lo);
		}
		return hi;
	}
	
	/**
	 * & 0xff wraps any angle, negative too, into the 256 units of a turn used by atan2Angle.
	 */
	private static int cosLookup(int angle) {
		return cosTable[angle & 0xff];
	}
	
	private static int sinLookup(int angle) {
		return frameX[angle & 0xff];
	}
	
	/**
	 * Approximates the angle for a slope of t/256, in units of 256 per turn. t=256 gives low +
	 * 65536/1968 = low + 33 (45 degrees is 32). t=512 gives high - 131072/6576 = high - 19, so 45
	 * from 64.
	 */
	private static int easeCurve(int low, int high, int t) {
		if (t > 256) {
			return high - (t << 8) / (432 + (t * t * 6 >> 8));
		}
		return low + (t << 8) / (1536 + (432 * t * t >> 16));
	}
	
	/**
	 * Angle of (dx, dy): 0 along +x, 64 along +y, 128 along -x and 192 along -y; (0, 0) gives 0. A
	 * tiny negative dy with positive dx can give 256, which the & 0xff lookups wrap to 0. dy << 8
	 * needs |dy| below 2^23.
	 */
	private static int atan2Angle(int dx, int dy) {
		if (dx > 0) {
			if (dy > 0) {
				return easeCurve(0, 64, (dy << 8) / dx);
			}
			if (dy == 0) {
				return 0;
			}
			return 256 - easeCurve(0, 64, -(dy << 8) / dx);
		} else if (dx == 0) {
			if (dy > 0) {
				return 64;
			}
			if (dy == 0) {
				return 0;
			}
			return 192;
		} else if (dy > 0) {
			return 128 - easeCurve(0, 64, -(dy << 8) / dx);
		} else if (dy == 0) {
			return 128;
		} else {
			return easeCurve(128, 192, (dy << 8) / dx);
		}
	}
	
	// Integer square root, one result bit per step
	private static int isqrt(long value) {
		long result = 0;
		long bit = 32768;
		long shift = 15;
		do {
			long shiftOld = shift;
			shift = shiftOld - 1;
			long trial;
			// With bit = 2^shiftOld, trial is (2*result + bit)*bit, the growth from result^2 to
			// (result + bit)^2, so value keeps the remainder. The 16 steps cap the result at
			// 65535; 100 gives 10.
			if (value >= (trial = ((result << 1) + bit << (int) shiftOld))) {
				result += bit;
				value -= trial;
			}
		} while ((bit >>= 1) > 0);
		return (int) result;
	}
	
	private static void setAnimParams(int frameOffset, int newHudX, int newHudY, int newCellW, int newCellH, int newHudMode, int newHudStyle) {
		hudX = newHudX;
		hudY = newHudY;
		cellW = newCellW;
		cellH = newCellH;
		hudMode = newHudMode;
		hudStyle = newHudStyle;
		
		readFrameHeader(frameOffset);
	}
	
	private static void readFrameHeader(int offset) {
		cursorRow = 0;
		confirmed = false;
		// frameTimer at 66 and bonusX2 at -1 let the next updateScript call draw frame 0 at once.
		frameTimer = 66;
		bonusX2 = -1;
		
		cursorCol = offset;
		frameCount = frameBytes[cursorCol++] & 0xff;
		frameCount |= (frameBytes[cursorCol++] & 0xff) << 8;
		frameCols = frameBytes[cursorCol++] & 0xff;
		frameCols |= (frameBytes[cursorCol++] & 0xff) << 8;
		frameRows = frameBytes[cursorCol++] & 0xff;
		frameRows |= (frameBytes[cursorCol++] & 0xff) << 8;
		// hudMode and hudStyle are the cell pitch and cellW and cellH the filled size, so the clip
		// spans frameCols*hudMode by frameRows*hudStyle.
		clipW = frameCols * hudMode;
		clipH = frameRows * hudStyle;
	}
	
	private static void drawFrame(int track, int frameIndex) {
		// The track starts as the frame numbered frameIndex is drawn, with loop count 1 and
		// priority 50.
		if (cursorRow == frameIndex) {
			playTrack(track, 1, 50);
		}
		graphics.setClip(hudX, hudY, clipW, clipH);
		if (cursorRow >= frameCount) {
			confirmed = true;
			bonusX2 = cursorRow;
			cursorRow--;
			return;
		}
		// Opcodes: 1 fills the whole area, 2 draws colour runs, 3 draws single cells at offsets
		int opcode = frameBytes[cursorCol++] & 0xff;
		switch (opcode) {
			case 1:
				// Read without & 0xff, so only byte values 0..127 give a non-negative index.
				graphics.setColor(palette[frameBytes[cursorCol++]]);
				graphics.fillRect(hudX, hudY, frameCols * hudMode, frameRows * hudStyle);
				break;
			case 2:
				int remaining = frameBytes[cursorCol++] & 0xff | (frameBytes[cursorCol++] & 0xff) << 8;
				drawCol = 0;
				drawRow = 0;
				while (remaining-- > 0) {
					frameCmd = frameBytes[cursorCol++] & 0xff;
					// The top 2 bits pick palette[0..3]; the low 6 bits give a run of 0 to 63
					// cells.
					graphics.setColor(palette[frameCmd >> 6]);
					int runLength = frameCmd & 0x3f;
					// Runs wrap onto the next row. With frameCols 10, drawCol 8 and a run of 5, 2
					// cells end the row and 3 start the next, leaving drawCol 3. A run that
					// exactly fills the row also lands here, with rest 0.
					if (drawCol + runLength >= frameCols) {
						int spanW = frameCols - drawCol;
						graphics.fillRect(hudX + drawCol * hudMode, hudY + drawRow * hudStyle, cellW * spanW, cellH);
						drawCol = 0;
						drawRow++;
						int rest = runLength - spanW;
						graphics.fillRect(hudX + drawCol * hudMode, hudY + drawRow * hudStyle, cellW * rest, cellH);
						drawCol += rest;
						if (drawCol >= frameCols) {
							int overflow = drawCol - frameCols;
							drawCol = 0;
							drawRow++;
							graphics.fillRect(hudX + drawCol * hudMode, hudY + drawRow * hudStyle, cellW * overflow, cellH);
							drawCol += overflow;
						}
					} else {
						graphics.fillRect(hudX + drawCol * hudMode, hudY + drawRow * hudStyle, cellW * runLength, cellH);
						drawCol += runLength;
					}
				}
				break;
			case 3:
				remaining = frameBytes[cursorCol++] & 0xff | (frameBytes[cursorCol++] & 0xff) << 8;
				drawCol = 0;
				drawRow = 0;
				while (remaining-- > 0) {
					frameCmd = frameBytes[cursorCol++] & 0xff;
					graphics.setColor(palette[frameCmd >> 6]);
					// Here the low 6 bits are a column step from the previous cell, wrapping to
					// the next row at most once per byte.
					drawCol += frameCmd & 0x3f;
					if (drawCol >= frameCols) {
						drawCol -= frameCols;
						drawRow++;
					}
					graphics.fillRect(hudX + drawCol * hudMode, hudY + drawRow * hudStyle, cellW, cellH);
				}
				break;
		}
		bonusX2 = cursorRow;
		cursorRow++;
		frameTimer = 0;
		if (cursorRow >= frameCount) {
			confirmed = true;
		}
	}
	
	private static void startScript(int scriptIndex, int newHudX, int newHudY, int newCellW, int newCellH, int newHudMode, int newHudStyle) {
		lastTargetScore = scriptIndex;
		levelStage = 0;
		adPlayed = false;
		bonusY2 = lastTargetScore;
		bonusCount3 = -1;
		// scriptIndex is a byte offset into frameBytes2; stage 0's offset sits in the 4 bytes
		// after the count byte.
		int entry = lastTargetScore + (levelStage << 2);
		int w1 = frameBytes2[entry + 1] & 0xff;
		int w2 = w1 | (frameBytes2[entry + 2] & 0xff) << 8;
		int w3 = w2 | (frameBytes2[entry + 3] & 0xff) << 16;
		int w4 = w3 | (frameBytes2[entry + 4] & 0xff) << 24;
		setAnimParams(w4, newHudX, newHudY, newCellW, newCellH, newHudMode, newHudStyle);
	}
	
	private static void advanceScript() {
		updateScript(0, -1);
	}
	
	private static void updateScript(int track, int frameIndex) {
		if (adPlayed) {
			return;
		}
		// Draws only once frameTimer reaches 66. After a draw resets it to 0, two calls add 50
		// each and the third draws. The second test skips drawing while script, stage and last
		// drawn frame all match the current ones.
		if (frameTimer < 66 || (bonusCount3 == levelStage && bonusY2 == lastTargetScore && bonusX2 == cursorRow)) {
			frameTimer += 50;
			return;
		}
		drawFrame(track, frameIndex);
		if (!confirmed) {
			return;
		}
		bonusCount3 = levelStage;
		levelStage++;
		// The script table at lastTargetScore holds a count byte, then one 4-byte little-endian
		// frame offset per stage. The byte after the last offset names the stage to continue from;
		// a negative (signed) value ends the script.
		if (levelStage >= frameBytes2[lastTargetScore]) {
			levelStage = frameBytes2[lastTargetScore + (levelStage << 2) + 1];
			if (levelStage < 0) {
				bonusCount3 = -1;
				adPlayed = true;
				return;
			}
		}
		int entry = lastTargetScore + (levelStage << 2);

		int w1 = frameBytes2[entry + 1] & 0xff;

		int w2 = w1 | (frameBytes2[entry + 2] & 0xff) << 8;

		int w3 = w2 | (frameBytes2[entry + 3] & 0xff) << 16;

		int w4 = w3 | (frameBytes2[entry + 4] & 0xff) << 24;

		readFrameHeader(w4);
	}
	
	private static int loadScript(String pakPath, int index) {
		// Skips reloading when the same pak name and entry were last requested. currentPakName
		// must be non-null before the first call, since compareTo is called on it.
		if (currentPakName.compareTo(pakPath) == 0 && lastLoadedIndex == index) {
			return 1;
		}
		currentPakName = pakPath;
		lastLoadedIndex = index;
		try {
			frameBytes = null;
			frameBytes2 = null;
			System.gc();
			openPak(pakPath);
			openPack(index);
			// Two 32-bit little-endian lengths: the script table (frameBytes2) first, then the
			// frame data (frameBytes).
			int l1 = audioStream.read() & 0xff;
			int l2 = l1 | (audioStream.read() & 0xff) << 8;
			int l3 = l2 | (audioStream.read() & 0xff) << 16;
			int l4 = l3 | (audioStream.read() & 0xff) << 24;
			int l5 = audioStream.read() & 0xff;
			int l6 = l5 | (audioStream.read() & 0xff) << 8;
			int l7 = l6 | (audioStream.read() & 0xff) << 16;
			int l8 = l7 | (audioStream.read() & 0xff) << 24;
			if (frameBytes != null) {
				frameBytes = null;
			}
			frameBytes = new byte[l8];
			if (frameBytes2 != null) {
				frameBytes2 = null;
			}
			frameBytes2 = new byte[l4];
			if (audioStream.read(frameBytes2, 0, l4) != l4) {
				return -1;
			}
			System.gc();
			if (audioStream.read(frameBytes, 0, l8) != l8) {
				return -1;
			}
			System.gc();
			closePack();
			System.gc();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		System.gc();
		return 1;
	}
	
	private static void showStatus(int i) {
		String s1;
		// 1 and 2 show fixed bonus amounts, other values below 14 show strings[19 + i], and 14 and
		// up show nothing.
		if (i != 1 && i != 2) {
			if (i >= 14) {
				return;
			}
			s1 = new String(strings[19 + i]);
		} else {
			s1 = new StringBuffer().append("+").append(i == 1 ? 750000 : 300000).toString();
		}
		showTextLine(s1, 5);
	}

	private static void showText(String text) {
		showTextLine(text, 2);
	}

	private static void showTextLine(String text, int style) {
		drawText(text, 0, 5, 64, style, 17);
	}
	
	private static int loadFont() {
		return loadFontData("/FONT.pak", 5);
	}
	
	private static int loadFontData(String pakPath, int count) {
		ballFrames = (short[][]) null;
		ballFrameOffsets = (short[][]) null;
		if (ballFrames != null) {
			ballFrames = (short[][]) null;
		}
		ballFrames = new short[count][];
		if (ballFrameOffsets != null) {
			ballFrameOffsets = (short[][]) null;
		}
		ballFrameOffsets = new short[count][3];
		openPak(pakPath);
		openPack(0);
		try {
			int i = 0;
			while (i < 5) {
				// Each record holds the glyph count, the highest mapped code, three metrics, then
				// one code per glyph, all 16-bit little-endian. The loop always reads 5 records,
				// so count must be at least 5.
				short glyphCount = (short) (audioStream.read() & 0xff | ((audioStream.read() & 0xff) << 8));
				if (ballFrames[i] != null) {
					ballFrames[i] = null;
				}
				ballFrames[i] = new short[(audioStream.read() & 0xff | ((audioStream.read() & 0xff) << 8)) + 1];
				for (int mode = 0; mode < 3; ++mode) {
					// Metrics: [0] gap after each glyph, [1] line height, [2] advance for an
					// unmapped code.
					ballFrameOffsets[i][mode] = (short) (audioStream.read() & 0xff | ((audioStream.read() & 0xff) << 8));
				}
				for (int k = 0; k < ballFrames[i].length; ++k) {
					ballFrames[i][k] = -1;
				}
				for (int k = 0; k < glyphCount; ++k) {
					// The k-th listed code maps to glyph k; the rest stay -1.
					ballFrames[i][audioStream.read() & 0xff | ((audioStream.read() & 0xff) << 8)] = (short) k;
				}
				++i;
			}
		} catch (Exception ex) {
			return -1;
		}
		closePack();
		System.gc();
		return 1;
	}
	
	private static int drawText(String text, int fontId, int color, int x, int y, int align) {
		return drawTextColor(text, fontId, color, x, y, align, -1);
	}
	
	private static int drawTextColor(String text, int fontId, int color, int x, int y, int align, int marker) {
		return drawTextBytes(text.getBytes(), fontId, color, x, y, align, marker);
	}
	
	private static int drawTextBytes(byte[] bytes, int fontId, int color, int x, int y, int align) {
		return layoutAndDrawText(bytes, fontId, color, x, y, align, -1);
	}
	
	private static int layoutAndDrawText(byte[] bytes, int fontId, int color, int x, int y, int align, int marker) {
		if (bytes.length == 0) {
			return 0;
		}
		short[] glyphMap = ballFrames[fontId];
		short[] metrics = ballFrameOffsets[fontId];
		int lines = 0;
		int lineW = 0;
		int startX = x;
		int glyphIndex = 0;
		ball.color = color;
		ball.setFont(fontId);
		int totalH = metrics[1];
		for (int k = 0; k < bytes.length; k++) {
			if ((bytes[k] & 0xff) == 10) {
				totalH += metrics[1];
			}
		}
		// 0x20 puts the block's bottom at y and 0x2 centres it vertically; 0x8 ends each line at x
		// and 0x1 centres it. Each newline adds one line height, metrics[1].
		if ((align & 0x20) != 0) {
			y -= totalH;
		} else if ((align & 0x2) != 0) {
			y -= totalH >> 1;
		}
		int pos = 0;
		while (pos < bytes.length) {
			// The first pass measures the line up to a newline, so the alignment offset is known
			// before drawing.
			lineW = 0;
			int scanPos = pos;
			int ch;
			do {
				ch = bytes[scanPos] & 0xff;
				// Codes beyond the map become '?' (0x3f), so the map must reach index 63.
				if (ch >= glyphMap.length || ch < 0) {
					ch = 0x3f;
				}
				if (glyphMap[ch] >= 0) {
					ball.drawGlyph(glyphMap[ch]);
					lineW += ball.glyphWidth + metrics[0];
				} else if (ch != 10) {
					lineW += metrics[2];
				}
				scanPos++;
			} while (ch != 10 && scanPos < bytes.length);
			int lineX = startX;
			if ((align & 0x8) != 0) {
				lineX -= lineW - 1;
			} else if ((align & 0x1) != 0) {
				lineX -= lineW >> 1;
			}
			int cur;
			do {
				cur = bytes[pos++] & 0xff;
				if (cur >= glyphMap.length || cur < 0) {
					cur = 0x3f;
				}
				if (glyphMap[cur] >= 0) {
					ball.drawGlyph(glyphMap[cur]);
					if (!drawTitle) {
						if (marker != -1) {
							if (glyphIndex == marker) {
								ball.color = 6;
							} else {
								ball.color = color;
							}
							ball.drawAt(lineX, y);
						} else {
							ball.drawAt(lineX, y);
						}
					} else if (glyphIndex < chimeDone.length) {
						if (chimeDone[glyphIndex] || glyphIndex == chimeIndex - 1) {
							ball.color = 5;
						} else {
							ball.color = 7;
						}
						// pos has already moved past this byte, so the glyph from byte chimeIndex
						// - 1 shows only while blinkOn2 is set. In this mode glyphs numbered at or
						// past chimeDone.length are not drawn.
						if (pos != chimeIndex || pos == chimeIndex && blinkOn2) {
							ball.drawAt(lineX, y);
						}
					}
					// Counts drawn glyphs across all lines; unmapped codes don't count, so marker
					// and chimeDone index glyphs, not bytes.
					glyphIndex++;
					lineX += ball.glyphWidth + metrics[0];
				} else {
					lineX += metrics[2];
				}
			} while (cur != 10 && pos < bytes.length);
			y += metrics[1];
		}
		// The last line's width without its trailing gap.
		return lineW - metrics[0];
	}
	
	private static void stopAndReleasePlayers() {
		try {
			if (audioPlayers != null) {
				for (int e = 0; e < 13; e++) {
					if (audioPlayers[e] == null) {
						continue;
					}
					// 300 is Player.PREFETCHED; a stopped player returns to it, so it is
					// deallocated before close.
					if (audioPlayers[e].getState() == 400) {
						audioPlayers[e].stop();
					}
					if (audioPlayers[e].getState() == 300) {
						audioPlayers[e].deallocate();
					}
					audioPlayers[e].close();
					audioPlayers[e] = null;
				}
			}
		} catch (Exception ex) {

		}
	}
	
	private static void loadTrack(int index) {
		if (index < 0 || index > 13) {
			return;
		}
		if (audioPlayers == null) {
			int MUSIC_MAX = 13;
			audioPlayers = new Player[MUSIC_MAX];
		}
		if (audioPlayers[index] != null) {
			return;
		}
		openPak("/BGM.pak");
		byte[] buf = loadMidi(index, null);
		try {
			InputStream stream = new ByteArrayInputStream(buf);
			audioPlayers[index] = Manager.createPlayer(stream, "audio/midi");
			audioPlayers[index].realize();
		} catch (Exception e) {
		}
		System.gc();
	}
	
	private static void playTrack(int track, int loops, int priority) {
		if (!soundEnabled && currentTrack != track) {
			currentTrack = track;
		}
		// Returns when sound is off, the track is outside 0..12, or that track is already playing
		// (400 is Player.STARTED).
		if (!soundEnabled || track < 0 || track >= 13 || currentTrack == track && audioPlayers != null && audioPlayers[currentTrack] != null && audioPlayers[currentTrack].getState() == 400) {
			return;
		}
		if (audioPlayers == null || audioPlayers[track] == null) {
			loadTrack(track);
		}
		if (audioPlayers == null) {
			System.out.println("_musics = ===NULL");
			return;
		}
		try {
			for (int i = 0; i < 13; i++) {
				System.out.println("BGM_MAX= " + 13);
				if (audioPlayers[i] == null) {
					continue;
				}
				if (audioPlayers[i].getState() == 400) {
					// A playing track with higher priority is left alone
					if (priority < trackCount) {
						return;
					}
					audioPlayers[i].stop();
				}
				// Every other player is closed, so at most the requested one stays allocated.
				if (i != track) {
					if (audioPlayers[i].getState() == 300) {
						audioPlayers[i].deallocate();
					}
					audioPlayers[i].close();
					audioPlayers[i] = null;
				}
			}
			System.gc();
			trackCount = priority;
			VolumeControl volume = (VolumeControl) ((Controllable) audioPlayers[track]).getControl("VolumeControl");
			// Set on every start; VolumeControl takes 0 to 100.
			volume.setLevel(savedLevel);
			audioPlayers[track].setLoopCount(loops);
			audioPlayers[track].start();
			currentTrack = track;
		} catch (Exception e) {
		}
	}
	
	private static void closeAllPlayers() {
		try {
			if (audioPlayers == null) {
				return;
			}
			for (int i = 0; i < 13; i++) {
				if (audioPlayers[i] == null) {
					continue;
				}
				audioPlayers[i].close();
				audioPlayers[i] = null;
			}
		} catch (Exception ex) {

		}
	}
	
	static boolean openPak(String pakPath) {
		// Compared by reference: each literal such as "/MATH.pak" is one interned String, so
		// repeated opens return early, while an equal String built at run time rereads the header.
		if (pakPath == audioPath) {
			return true;
		}
		audioPath = pakPath;
		try {
			audioStream = audioPath.getClass().getResourceAsStream(pakPath);
			audioState = audioStream.read() & 0xff | (audioStream.read() & 0xff) << 8;
			// A 16-bit count, then one 32-bit little-endian offset per entry; 3 entries give 2 +
			// 12 = 14 bytes.
			headerSize = 2 + (audioState << 2);
			entryOffsets = new int[audioState];
			entrySizes = new int[audioState];
			for (int i = 0; i < audioState; i++) {
				int offset = audioStream.read() & 0xff | (audioStream.read() & 0xff) << 8
						| (audioStream.read() & 0xff) << 16 | (audioStream.read() & 0xff) << 24;
				entryOffsets[i] = offset;
				if (i != 0) {
					// Sizes come from the next offset, so the last entry's size stays 0.
					entrySizes[i - 1] = entryOffsets[i] - entryOffsets[i - 1];
				}
			}
			audioStream.close();
			audioStream = null;
			System.gc();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
	
}
