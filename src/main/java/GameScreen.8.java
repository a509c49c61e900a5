import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {
	private static boolean entranceDone = false;
	static Image logoImage;
	public static int modeA = 1;
	public static int modeB = 2;
	public static int modeNone = 0;
	static int displayFlagA;
	static int displayFlagB;
	static short menuCount;
	static short[] shortTable;
	static int levelIndex;
	static boolean activeFlag;
	static boolean gameOver;
	static long[] timestamps;
	static String[] highScoreNames;
	static AnimPak[] animPaks;
	static AnimSprite backgroundSprite;
	static AnimSprite cursorSprite;
	static AnimSprite ballAnimator;
	static AnimSprite helpMenu;
	static AnimSprite cursorMenu;
	static AnimSprite ball;
	static int dx;
	static int dy;
	static int animFrame;
	static int bounceCount;
	static int delayCounter;
	static int bestPlayer;
	static long stateStartTime;
	static String currentText;
	static int menuTimer;
	static int cursorTarget;
	static int comboBonusStep;
	static int animIndex;
	static long attractTime;
	static int cooldownCount;
	static int animCounter;
	static int animStep;
	static int phaseMarker;
	static int currentPhase;
	static long gameTimeMs;
	static byte[][] strings;
	static Image[] images;
	static boolean adPlayed;
	static boolean soundEnabled;
	static int currentTrack;
	static boolean cancelRequested;
	static boolean frameBusy;
	static int blinkCounter;
	static boolean pinAllowed;
	static int gameState;
	static int returnState;
	static int afterIntroState;
	static long clock;
	static Graphics graphics;
	static byte[] statusBytes;

	// Runs one step of the front-end state machine (logos, menus, options, credits, IGP).
	private static void updateGameState() {
		System.out.println("GAME_update1");
		switch(gameState) {
		case 1:
			if(loadScript("/VIDEO_LOGO.pak", 0) < 0) {
				return;
			}

			clearScreen(0);
			loadImage("/SPRITE.pak", 19, 9, 0);
			gameState = 2;
			// Each logo stays up until 3000 ms have passed. A cancel returns to the loading state,
			// which redraws and restarts this time.
			attractTime = System.currentTimeMillis() + 3000L;
			if(loadFont() < 0) {
				return;
			}
			break;
		case 2:
			if(cancelRequested) {
				gameState = 1;
				return;
			}

			clearScreen(0);
			// Anchor 3 is HCENTER | VCENTER, so the image is centred on (64, 80) of the 128x160
			// screen.
			graphics.drawImage(images[19], 128 >> 1, 160 >> 1, 3);
			if(System.currentTimeMillis() > attractTime) {
				gameState = 3;
				return;
			}
			break;
		case 3:
			// The logo reference is dropped once shown so the image can be collected before the
			// next load.
			images[19] = null;
			gameState = 4;
			break;
		case 4:
			clearScreen(0);
			loadImage("/SPRITE.pak", 20, 10, 0);
			gameState = 5;
			attractTime = System.currentTimeMillis() + 3000L;
			return;
		case 5:
			if(cancelRequested) {
				gameState = 4;
				return;
			}

			clearScreen(0);
			graphics.drawImage(images[20], 128 >> 1, 160 >> 1, 3);
			if(System.currentTimeMillis() > attractTime) {
				gameState = 6;
				return;
			}
			break;
		case 6:
			images[20] = null;
			if(timestamps != null) {
				timestamps = null;
			}

			timestamps = new long[3];
			if(highScoreNames != null) {
				highScoreNames = null;
			}

			highScoreNames = new String[3];
			animPaks = new AnimPak[16];
			if(animPaks != null) {
				animPaks = null;
			}

			animPaks = new AnimPak[16];

			for(int slot = 0; slot < 16; ++slot) {
				animPaks[slot] = null;
			}

			loadAnim(8, 3);
			ball.setAnim(8);
			gameState = 7;
			return;
		case 7:
			// In this state levelIndex counts frames. At 0 it runs runStep for 2, 3 and 9 and then
			// restores 0. Frames 1 to 19 show one message and 20 to 29 another. At 30 it is set to
			// -1, so the increment below leaves it at 0 for state 8.
			if(levelIndex == 0) {
				levelIndex = 2;
				runStep();
				levelIndex = 3;
				runStep();
				levelIndex = 9;
				runStep();
				levelIndex = 0;
			} else if(levelIndex < 20) {
				clearScreen(0);
				drawTextBytes(strings[139], 0, 5, 128 >> 1, 160 >> 1, 3);
			} else if(levelIndex < 30) {
				clearScreen(0);
				drawTextBytes(strings[140], 0, 5, 128 >> 1, 160 >> 1, 3);
			} else {
				levelIndex = -1;
				gameState = 8;
			}

			++levelIndex;
			return;
		case 8:
			if(cancelRequested) {
				gameState = 7;
				return;
			}

			if(runStep() == -1) {
				gameState = 9;
			}
			break;
		case 9:
			advanceScript();
			accessRecords(false, -1);
			gameState = 10;
			break;
		case 10:
			gameState = 11;
			if(loadScript("/VIDEO_MENU.pak", 0) < 0) {
				return;
			}

			clearLayer(0, 0, 128, 160, 96 << 16);
			startScript(0, 20, 60, 1, 1, 1, 1);
			advanceScript();
			graphics.setClip(0, 0, 128, 160);
			drawTextBytes(strings[10], 0, 5, 128 >> 1, 50, 17);
			drawTextBytes(strings[1], 0, 5, 128 - 2, 160 - 4, 8 | 32);
			drawTextBytes(strings[0], 0, 5, 2, 160 - 4, 32 | 4);
			break;
		case 11:
			if(cancelRequested) {
				gameState = 10;
				return;
			}

			// The code treats a negative status byte as a press. Keys 5 or 14 turn sound on, key
			// 13 turns it off, and with no key pressed the state waits.
			if(statusBytes[5] >= 0 && statusBytes[14] >= 0) {
				if(statusBytes[13] < 0) {
					gameState = 12;
					soundEnabled = false;
					drawTextBytes(strings[116], 0, 6, 128 >> 1, 155 - 22, 17);
					break;
				}

				return;
			}

			gameState = 12;
			soundEnabled = true;
			drawTextBytes(strings[116], 0, 6, 128 >> 1, 155 - 22, 17);
			break;
		case 12:
			accessRecords(true, -1);
			clearKeys();
			levelIndex = 0;
			gameState = 47;
			break;
		case 13:
			initFlags();
			if(cancelRequested) {
				levelIndex = 0;
			}

			// Menu setup is spread over frames with levelIndex as the sub-step. A cancel restarts
			// it from step 0.
			switch(levelIndex) {
			case 0:
				dy = 0;
				++levelIndex;
				return;
			case 1:
				System.gc();
				++levelIndex;
				return;
			case 2:
				startScript(6, 20, 24, 1, 1, 1, 1);
				++levelIndex;
				return;
			case 3:
				clearLayer(0, 0, 128, 160, 96 << 16);
				drawTextBytes(strings[18], 0, 5, 128 >> 1, 10, 17);
				++levelIndex;
				return;
			case 4:
				levelIndex = 0;
				gameState = 14;
				gameOver = true;
				stateStartTime = System.currentTimeMillis();
				System.gc();
				resetCache();
				drawMenu();
				break;
			default:
				break;
			}

			return;
		case 14:
			if(cancelRequested) {
				gameState = 13;
				levelIndex = 0;
				clearScreen(0);
			}

			if(statusBytes[1] < 0) {
				gameOver = true;
				beginLevel(true);
			} else if(statusBytes[2] < 0) {
				gameOver = true;
				beginLevel(false);
			} else if(statusBytes[5] < 0 || statusBytes[14] < 0) {
				// The selected row is offset by 19 so each case matches one row: 19 is row 0
				// (state 42), 22 is row 3 (IGP), 24 is row 5 (options), 26 is row 7 and 27 is row
				// 8, and both of those remember state 13 as the place to return to.
				switch(levelIndex + 19) {
				case 19:
					gameState = 42;
					break;
				case 22:
					gameState = 44;
					break;
				case 24:
					System.out.println("game_state==STATE_OPTION2");
					gameState = 15;
					break;
				case 26:
					returnState = 13;
					gameState = 20;
					break;
				case 27:
					returnState = 13;
					gameState = 24;
					break;
				default:
					break;
				}
			}

			// A cancel or selection above may have changed the state. The menu is only redrawn
			// while still in state 14.
			if(gameState != 14) {
				return;
			}

			drawMenu();
			return;
		case 15:
			dy = 0;
			startScript(6, 20, 24, 1, 1, 1, 1);
			clearLayer(0, 0, 128, 160, 96 << 16);
			levelIndex = 0;
			gameState = 16;
			drawTextBytes(strings[24], 0, 5, 128 >> 1, 10, 17);
			gameOver = true;
			break;
		case 16:
			if(cancelRequested) {
				System.out.println("game_state==STATE_OPTION4");
				gameState = 15;
				return;
			}

			if(statusBytes[1] < 0) {
				// Adding 2 mod 3 moves up with wrap (0 goes to 2), and adding 1 mod 3 moves down
				// (2 goes to 0).
				levelIndex = (levelIndex + 2) % 3;
				gameOver = true;
			} else if(statusBytes[2] < 0) {
				levelIndex = (levelIndex + 1) % 3;
				gameOver = true;
			} else if(statusBytes[5] < 0 || statusBytes[14] < 0) {
				switch(levelIndex) {
				case 1:
					gameState = 17;
					break;
				case 2:
					gameState = 32;
					break;
				default:
					break;
				}
			}

			switch(levelIndex) {
			case 0:
				if(statusBytes[3] < 0 || statusBytes[4] < 0 || statusBytes[5] < 0 || statusBytes[14] < 0) {
					soundEnabled = !soundEnabled;
					System.out.println("sound_enable" + soundEnabled);
					if(!soundEnabled) {
						stopAndReleasePlayers();
					} else {
						playTrack(12, 1, 100);
					}

					gameOver = true;
					accessRecords(true, -1);
				}
				break;
			default:
				break;
			}

			// gameOver acts as the redraw flag here. It is set on any change and cleared after
			// drawing, so the frame and rows are only repainted when something moves.
			if(gameOver) {
				if(frameBusy && pinAllowed) {
					advanceScript();
				}

				graphics.setClip(0, 0, 128, 160);
				clearLayer(0, 20, 128, 23, 96 << 16);
				// 16736269 is 0xFF600D, the same colour as setColor(255, 96, 13) used elsewhere.
				graphics.setColor(16736269);
				graphics.drawLine(0, 20, 128, 20);
				graphics.drawLine(0, 21, 128, 21);
				clearLayer(0, 47, 128, 151, 96 << 16);
				graphics.setColor(16736269);
				graphics.drawLine(0, 149, 128, 149);
				graphics.drawLine(0, 150, 128, 150);
				graphics.setStrokeStyle(1);
				graphics.drawRoundRect(2, 53, 123, 51, 10, 10);
				graphics.setStrokeStyle(0);
				graphics.setClip(0, 0, 128, 160);
				drawMenuHighlight(12, 116, 56, 16, 13, levelIndex, true);
			}

			graphics.setClip(0, 0, 128, 160);
			cursorMenu.draw(4, 60 + levelIndex * 16 - 2);
			cursorMenu.draw(128 - 12, 60 + levelIndex * 16 - 2);
			if(gameOver) {
				// Font 5 marks the selected row and font 7 the others.
				drawTextBytes(strings[11], 0, 5 + (levelIndex == 0 ? 0 : 2), 22, 60, 4 | 16);
				int soundLabel = soundEnabled ? 0 : 1;
				drawTextBytes(strings[0 + soundLabel], 0, 5 + (levelIndex == 0 ? 0 : 2), 100, 60, 17);
				if(levelIndex == 0) {
					graphics.setColor(16776960);
				} else {
					graphics.setColor(16540172);
				}

				graphics.fillTriangle(85, 62, 88, 65, 88, 59);
				graphics.fillTriangle(114, 62, 111, 65, 111, 59);
			}

			if(gameOver) {
				drawTextBytes(strings[28], 0, 5 + (levelIndex == 1 ? 0 : 2), 128 >> 1, 60 + 16, 17);
				drawTextBytes(strings[30], 0, 5 + (levelIndex == 2 ? 0 : 2), 128 >> 1, 60 + 32, 17);
			}

			graphics.setClip(0, 0, 128, 160);
			drawSoftKey(new String(strings[2]), false);
			drawSoftKey(levelIndex > 0 ? new String(strings[6]) : " ", true);
			gameOver = false;
			if(statusBytes[13] < 0) {
				loadText(0);
				gameState = 13;
				levelIndex = 0;
				graphics.setClip(0, 0, 128, 160);
			}
			break;
		case 17:
			startScript(6, 0, 160, 1, 1, 1, 1);
			clearLayer(0, 0, 128, 160, 96 << 16);
			if(currentText != null) {
				currentText = null;
			}

			currentText = new String(strings[28]);
			drawString(currentText.toUpperCase(), 0, 5, 128 >> 1, 4, 17);
			currentText = null;
			animFrame = 0;
			gameState = 18;
			break;
		case 18:
			if(cancelRequested) {
				gameState = 17;
				return;
			}

			if(frameBusy && pinAllowed) {
				advanceScript();
			}

			clearLayer(0, 16, 128, 160, 96 << 16);
			graphics.setClip(0, 0, 128, 160);
			animFrame += 1;
			animFrame %= 4;

			// high score table, best entry first
			for(int row = 0; row < 3; ++row) {
				drawTextBytes(strings[88 + row], 0, 5 + row, 5, 18 + row * 30, 4 | 16);
				// Slot 2 holds the best entry, so rows read the arrays backwards.
				drawString(highScoreNames[2 - row].toLowerCase(), 0, 5 + row, 5, 30 + row * 30, 4 | 16);
				graphics.setColor(255, 96, 13);
				graphics.setClip(0, 0, 128, 160);
				graphics.fillRect(40, 18 + row * 30, 61 + 20, 1);
				currentText = Long.toString(timestamps[2 - row]);
				String scoreText = passThrough(currentText);
				drawString(scoreText, 1, 5 + row, 128 - 6, 30 + row * 30, 8 | 16);
			}

			drawSoftKey(new String(strings[2]), false);
			drawSoftKey(" ", true);
			if(statusBytes[13] < 0) {
				System.out.println("game_state==STATE_OPTION7");
				gameState = 15;
				return;
			}
			break;
		case 20:
			delayCounter = 112;
			startScript(6, 0, 160, 1, 1, 1, 1);
			clearLayer(0, 0, 128, 160, 96 << 16);
			if(currentText != null) {
				currentText = null;
			}

			currentText = new String(strings[29]);
			drawString(currentText.toUpperCase(), 0, 5, 128 >> 1, 4, 17);
			loadText(2);
			animFrame = 0;
			gameState = 21;
			break;
		case 21:
			if(cancelRequested) {
				loadText(0);
				gameState = 20;
				return;
			}

			if(frameBusy && pinAllowed) {
				advanceScript();
			}

			clearLayer(0, 16, 128, 160, 96 << 16);
			animFrame += 1;
			animFrame %= 4;
			// scroll the lines upwards and wrap around
			if(delayCounter <= -910) {
				delayCounter = 112;
			}

			delayCounter -= 8;
			graphics.setClip(128 - 122, 32, 128 - 14, 160 - 80);
			bestPlayer = -1;

			for(int line = 0; line < shortTable.length; ++line) {
				if(shortTable[line] != -1) {
					if(currentText != null) {
						currentText = null;
					}

					currentText = new String(strings[shortTable[line]]);
					if(line == 3) {
						String version = ((MIDlet)GloftKKPB.app).getAppProperty("MIDlet-Version");
						currentText = currentText + version;
					}

					// Only lines whose y falls strictly between 22 and 122 are drawn, which keeps
					// off-screen lines out of the text calls.
					if(32 + line * 15 + delayCounter > 22 && 32 + line * 15 + delayCounter < 122) {
						drawString(currentText.toLowerCase(), 0, bestPlayer != -1 && line != 1 ? 5 : 7, 40 + 23, 32 + line * 15 + delayCounter, 17);
					}
				}

				// This remembers the previous entry. Line 1, and any line right after a -1
				// separator (including line 0), uses font 7 and the others font 5.
				bestPlayer = shortTable[line];
			}

			if(statusBytes[13] < 0) {
				gameState = 22;
			}

			graphics.setClip(0, 0, 128, 160);
			drawSoftKey(" ", true);
			drawSoftKey(new String(strings[63]), false);
			break;
		case 22:
			gameState = 13;
			currentText = null;
			loadText(0);
			System.gc();
			levelIndex = 0;
			graphics.setClip(0, 0, 128, 160);
			break;
		case 23:
			levelIndex = 8;
			gameState = 25;
			break;
		case 24:
			levelIndex = 7;
			gameState = 25;
			break;
		case 25:
			graphics.setClip(0, 0, 128, 160);
			clearScreen(0);
			clearLayer(0, 0, 128, 160, 96 << 16);
			bestPlayer = 0;
			gameState = 26;
			clearKeys();
			return;
		case 26: {
			if(cancelRequested) {
				gameState = 25;
				return;
			}

			int rightLabel;
			int leftLabel;
			int messageIndex;
			// With returnState 85 the labels change, and the message depends on the choice: 7
			// shows 7, 88 shows 5, and anything else shows 6.
			if(returnState != 85) {
				rightLabel = 1;
				leftLabel = 0;
				messageIndex = levelIndex;
			} else {
				rightLabel = 14;
				leftLabel = 13;
				messageIndex = levelIndex == 7 ? 7 : (levelIndex == 88 ? 5 : 6);
			}

			drawTextBytes(strings[messageIndex], 0, 5, 128 >> 1, 70, 17);
			drawTextBytes(strings[leftLabel], 0, 5, 2, 160, 4 | 32);
			drawTextBytes(strings[rightLabel], 0, 5, 128 - 2, 160, 8 | 32);
			if(statusBytes[5] >= 0 && statusBytes[14] >= 0) {
				if(statusBytes[13] < 0) {
					// Declining negates levelIndex, so state 27 sees a negative value and goes
					// back to returnState instead of acting.
					levelIndex *= -1;
					gameState = 27;
					return;
				}

				return;
			}

			// Confirming goes to state 88 for choice 88 and to state 27 for every other choice.
			gameState = levelIndex == 88 ? 88 : 27;
			break;
		}
		case 27:
			// a negative value means the choice was cancelled
			if(levelIndex < 0) {
				gameState = returnState;
				levelIndex = 0;
				return;
			}

			if(cancelRequested) {
				graphics.setClip(0, 0, 128, 160);
				clearScreen(0);
				clearLayer(0, 0, 128, 160, 96 << 16);
				bestPlayer = 0;
			}

			clearLayer(0, 360 >> 1, 128, 320 >> 1, 96 << 16);
			graphics.setClip(0, 0, 128, 160);
			drawTextBytes(strings[78], 0, 6, 128 >> 1, 155 - 35, 17);
			// For choice 8 this state runs once per frame with bestPlayer as the step. Step 0
			// saves records, step 1 calls resetLevel, and step 4 reloads the menu and returns to
			// state 13.
			if(levelIndex == 8) {
				switch(bestPlayer) {
				case 0:
					accessRecords(true, 1);
					break;
				case 1:
					resetLevel();
					break;
				case 4:
					adPlayed = true;
					if(loadScript("/VIDEO_MENU.pak", 0) < 0) {
						return;
					}

					loadText(0);
					levelIndex = 0;
					gameState = 13;
					if(currentTrack != 0) {
						playTrack(0, 1, getDefaultIndex());
					}
					break;
				default:
					break;
				}

				++bestPlayer;
				// progress bar
				graphics.setColor(16578560);
				// bestPlayer >> 2 is 0 for steps 1 to 3, so the bar has no width until step 4,
				// when it spans 128.
				graphics.fillRect(0, 178, 128 * (bestPlayer >> 2) * 1000 / 1000, 2);
				return;
			}

			// Any other choice saves the records and leaves the machine at state -1, which no case
			// here handles.
			clearScreen(0);
			accessRecords(true, 1);
			gameState = -1;
			break;
		case 28:
			levelIndex = 88;
			gameState = 25;
			break;
		case 32:
			startScript(6, 0, 160, 1, 1, 1, 1);
			clearLayer(0, 0, 128, 160, 96 << 16);
			if(currentText != null) {
				currentText = null;
			}

			currentText = new String(strings[30]);
			drawString(currentText.toUpperCase(), 0, 5, 128 >> 1, 4, 17);
			currentText = null;
			animFrame = 0;
			levelIndex = 0;
			gameState = 33;
			break;
		case 33:
			if(cancelRequested) {
				gameState = 32;
				return;
			}

			if(frameBusy && pinAllowed) {
				advanceScript();
			}

			clearLayer(0, 16, 128, 160, 96 << 16);
			graphics.setClip(0, 0, 128, 160);
			animFrame += 1;
			// For a non-negative counter this matches % 4 used in the other screens.
			animFrame &= 3;

			// two pages of labels with dotted leaders up to the right-aligned values
			for(int row = 0; row < 6; ++row) {
				bestPlayer = 0;
				if(levelIndex == 1) {
					if(row == 5) {
						String header = " \n" + getText(110).toUpperCase();
						drawString(header, 0, 5, 128 >> 1, 8, 17);
						continue;
					}

					bestPlayer = drawTextBytes(strings[105 + row], 0, 5, 10, 27 + (row + levelIndex) * 12, 4 | 16);
				} else if(row < 5) {
					if(row == 3) {
						bestPlayer = 32;
					}

					drawTextBytes(strings[95 + row], 0, 5, 9, 27 + row * 12, 4 | 16);
				}

				// Page 0 has five rows. Page 1 has six, with row 5 used as a header, and its rows
				// are shifted down one line by (row + levelIndex)*12.
				if(levelIndex == 1 && row < 6 || levelIndex == 0 && row < 5) {
					dx = drawTextBytes(strings[100 + row], 0, 5, 120, 27 + (row + levelIndex) * 12, 8 | 16);
					graphics.setColor(255, 96, 13);
					graphics.setClip(0, 0, 128, 160);

					// Dotted leader from bestPlayer to the value drawn at x 120, where dx is taken
					// from drawTextBytes. It steps 2 pixels and draws a dash on every other step.
					// On page 0 with dx 30 it runs while bounceCount < 68.
					for(bounceCount = bestPlayer; bounceCount < 120 - (levelIndex == 0 ? 19 : 10) - dx - 3; bounceCount += 2) {
						if(bounceCount % 4 >= 2) {
							graphics.fillRect(bounceCount + (levelIndex == 0 ? 19 : 10), 35 + (row + levelIndex) * 12, 2, 1);
						}
					}
				}
			}

			drawSoftKey(new String(strings[2]), false);
			drawSoftKey(new String(strings[118]), true);
			// Confirm flips between the two pages.
			if(statusBytes[5] < 0 || statusBytes[14] < 0) {
				++levelIndex;
				if(levelIndex > 1) {
					levelIndex = 0;
				}
			}

			if(statusBytes[13] < 0) {
				System.out.println("game_state==STATE_OPTION5");
				gameState = 15;
				return;
			}
			break;
		case 42:
			if(images[0] == null) {
				loadImage("/SPRITE.pak", 0, 0, 0);
			}

			collectGarbage(false);
			System.gc();
			afterIntroState = 56;
			gameState = 51;
			break;
		case 43:
			levelIndex = 0;
			gameState = 7;
			return;
		case 44:
			System.out.println("STATE_IGP");
			if(IgpController.finished) {
				try {
					IgpController.showBackdrop("Loading", 0);
					entranceDone = false;
					prepareLoading();
					gameState = 45;
					return;
				} catch (Exception ex) {
					System.out.print("STATE_IN_IGP Loading ");
					return;
				}
			}

			return;
		case 45: {
			System.out.println(" STATE_IN_IGP-11111111111111111111111111111111111111111111111");
			if(IgpController.helpMenu != null) {
				try {
					String url = IgpController.helpMenu;
					// The URL is cleared before platformRequest, so it is requested once even if
					// the call throws.
					IgpController.helpMenu = null;
					((MIDlet)GloftKKPB.app).platformRequest(url);
				} catch (Exception ex) {
				}

				gameState = -1;
			}

			// Each later check overrides an earlier one, so key 12 wins over confirm (25), which
			// wins over 13 and the arrows. Keep this order when adding keys.
			int igpAction = 0;
			if(statusBytes[1] < 0) {
				igpAction = 21;
			}

			if(statusBytes[2] < 0) {
				igpAction = 32;
			}

			if(statusBytes[3] < 0) {
				igpAction = 23;
			}

			if(statusBytes[4] < 0) {
				igpAction = 24;
			}

			if(statusBytes[13] < 0) {
				igpAction = 26;
			}

			if(statusBytes[14] < 0) {
				igpAction = 25;
				System.out.println("ACTION_SELECT" + 25);
			}

			if(statusBytes[5] < 0 || statusBytes[14] < 0) {
				igpAction = 25;
			}

			if(statusBytes[12] < 0) {
				igpAction = 11;
			}

			System.out.println("igpAction = " + igpAction);
			boolean handled = IgpController.handleAction(igpAction);
			if(handled) {
				gameState = 14;
				// The action was handled, so the flow goes back to the main menu. cancelRequested
				// makes state 14 rebuild it through state 13, and gameOver forces a full redraw.
				cancelRequested = true;
				gameOver = true;
			}

			return;
		}
		case 47:
			if(cancelRequested) {
				levelIndex = 0;
			}

			// The splash takes two frames: the image is loaded on the first and the music starts
			// on the second.
			if(levelIndex == 0) {
				try {
					if(images[21] == null) {
						images[21] = Image.createImage("/splash.png");
					}
				} catch (Exception ex) {
					gameState = -1;
				}

				++levelIndex;
			} else {
				playTrack(0, 1, getDefaultIndex());
				clearKeys();
				gameState = 48;
			}

			graphics.drawImage(images[21], 128 >> 1, 160 >> 1, 3);
			return;
		case 48:
			graphics.setClip(0, 0, 128, 160);
			graphics.drawImage(images[21], 128 >> 1, 160 >> 1, 3);
			// blinking prompt
			if(blinkCounter % 30 < 20) {
				graphics.setColor(0);
				graphics.fillRect(34, 129, 61, 15);
				drawTextBytes(strings[5], 0, 5, 128 >> 1, 134, 17);
			}

			if(statusBytes[5] < 0) {
				gameState = 49;
				return;
			}
			break;
		case 49:
			images[21] = null;
			clearKeys();
			clearScreen(0);
			System.gc();
			gameState = 13;
			return;
		case 118:
			// States 118 and 119 each hold their message at least 2000 ms by clock before moving
			// on.
			if(gameTimeMs + 2000L < clock) {
				gameState = 119;
				clearScreen(0);
				drawTextBytes(strings[140], 0, 5, 128 >> 1, 160 >> 1, 3);
				gameTimeMs = clock;
				if(loadImage("/SPRITE.pak", 7, 4, 2) < 0) {
					return;
				}
			}

			return;
		case 119:
			if(gameTimeMs + 2000L < clock) {
				gameState = 43;
				gameTimeMs = 0L;
				return;
			}

			return;
		case 120:
			loadImage("/SPRITE.pak", 5, 4, 0);
			loadText(0);
			gameState = 118;
			clearScreen(0);
			drawTextBytes(strings[139], 0, 5, 128 >> 1, 160 >> 1, 3);
			gameTimeMs = clock;
			if(loadImage("/SPRITE.pak", 6, 4, 1) >= 0) {
				return;
			}
		}

		return;
	}

	private static void clearBackground() {
		clearLayer(0, 0, 128, 160, 96 << 16);
	}

}
