import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
	
	static Sprite bulletSprite;
	static Sprite[] enemySprites;
	static Sprite playerSprite;
	static int bulletsLeft;
	static int killCount;
	static boolean firing;
	static long lastShotTime;
	static int difficulty;
	static boolean enabledFlags[];
	static int fadeLevel;
	static boolean enemyActive[];
	
	
	private static void unloadLevel() {
		if (isActive(134))
		{
			return;
		}
		continueFlag = false;
		if (currentTime - stateStartTime < 1000L)
		{
			return;
		}
		if (dx >= 0)
		{
			unloadAnim(5);
			cursorMenu.release();
			ballMenu.release();
			playerSprite.release();
			bulletSprite.release();
			effectSprite.release();
			bonusSprite.release();
			unloadImage(16);
			System.gc();
			fillHeader(0x600000);
			dy = 498;
			if (dx == 0)
			{
				dy = 492;
			}
			startScript(dy, 20, 4, 1, 1, 1, 1);
			dx = -1;
		} else
		{
			advanceScript();
			if (adPlayed)
			{
				levelIndex = 0;
				gameState = 89;
				handleStep(1);
			}
		}
		for (int i = 0; i < 2; i++)
		{
			dirs = null;
			lampStates = null;
			blocked = null;
			actorTime = null;
			actors2 = null;
		}

	}
	private static void runStage(int stage) {
		switch (stage)
		{
		case 0:
			System.gc();
			try
			{
				Thread.sleep(300L);
			}
			catch (Exception exception) { exception.printStackTrace(); }
			// Enemy sprites are created only on a fresh start. Stage 3 configures the existing
			// elements.
			if (!continueFlag)
			{
				enemySprites = new Sprite[4];
				for (int i = 0; i < 4; i++)
				{
					enemySprites[i] = new Sprite();
					
				}

			}
			break;
		case 1:
			loadAnim(6, 4);
			break;
		case 2:
			loadImagePack("/SPRITE.pak", 15, 8, 0);
			break;
		case 3:
			if (!continueFlag)
			{
				if (bulletSprite == null)
				{
					bulletSprite = new Sprite();
				}
				bulletSprite.setAnimation(6);
				bulletSprite.imageId = 15;
				bulletSprite.setAction(0);
				if (enemySprites == null)
				{
					enemySprites = new Sprite[4];
				}
				for (int i = 0; i < 4; i++)
				{
					enemySprites[i].setAnimation(6);
					enemySprites[i].imageId = 15;
					enemySprites[i].setAction(4 + i);
					enemyActive[i] = false;
				}

				if (playerSprite == null)
				{
					playerSprite = new Sprite();
				}
				playerSprite.setAnimation(6);
				playerSprite.imageId = 15;
				playerSprite.setAction(1);
				killCount = 0;
				// 36 bullets against 30 required kills leaves 6 spare shots.
				bulletsLeft = 36;
				spawnTime = -1L;
				difficulty = 2;
			}
			break;
		case 4:
			if (continueFlag)
			{
				gameState = 130;
				continueFlag = false;
			} else
			{
				showLeftText(new String(strings[77]));
				showMessage(" ", false);
				loadScript("/VIDEO_BASIC.pak", 0);
				fadeLevel = 510;
				currentText = null;
				System.gc();
				gameState = 121;
				afterIntroState = 130;
				flashOn = false;
				lives = 3;
				priceMultiplier = 5;
			}
			tickCount = 0;
			break;
		}
	}
	private static void updateGame2() {
		if (isActive(130))
		{
			return;
		}
		// A negative spawnTime, set by stage 3, marks the first frame of a fresh round. Both the
		// difficulty clock and the spawn timer start here.
		if (spawnTime < 0L)
		{
			spawnTime = currentTime;
			lastShotTime = spawnTime;
		}
		int elapsed = (int)(currentTime - spawnTime);
		if (keyStates[3] > 0)
		{
			if (!firing && tryFire())
			{
				playerSprite.setAction(2);
				fireShot();
			}
		} else
			if (keyStates[4] > 0)
			{
				if (!firing && tryFire())
				{
					playerSprite.setAction(3);
					fireShot();
				}
			} else
			{
				// Firing stays latched until both fire keys are released, so holding a key fires
				// only once.
				firing = false;
			}
		// Spawn interval is 500 << difficulty ms: 2000 ms at difficulty 2, 1000 ms at 1, and 500
		// ms from 12 s on. No enemies spawn once lives reach 0.
		if (currentTime - (500 << difficulty) > lastShotTime && lives > 0)
		{
			lastShotTime = currentTime;
			spawnEnemy();
		}
		// Difficulty is recomputed from elapsed time every frame: over 8000 ms gives 1, over 12000
		// ms gives 0.
		difficulty = 2;
		if (elapsed > 8000)
		{
			difficulty = 1;
		}
		if (elapsed > 12000)
		{
			difficulty = 0;
		}
		updateHud();
		// 30 kills wins. dx = 0 later selects the winning script in unloadScene.
		if (killCount >= 30)
		{
			dx = 0;
			flashOn = true;
		} else
		{
			dx = 1;
		}
		if (flashOn || lives <= 0)
		{
			// On a loss, the state change waits for the player's action-12 animation to finish. A
			// win switches at once.
			if (flashOn || !flashOn && playerSprite.action == 12 && playerSprite.actionFinished)
			{
				stateStartTime = currentTime;
				gameState = 131;
			}
		}
	}
	private static boolean tryFire() {
		if (bulletsLeft > 0 && lives > 0)
		{
			firing = true;
			// A bullet is spent even when fireShot then finds no active enemy in the chosen lanes.
			bulletsLeft--;
			playTrack(11, 1, 100);
			return true;
		} else
		{
			return false;
		}
	}
	private static void spawnEnemy() {
		int tries = 0;
		int slot = randomRange(0, 4);
		// look for a free slot at random, giving up after four more picks
		do
		{
			if (!enemyActive[slot])
			{
				break;
			}
			slot = randomRange(0, 4);
		} while (++tries != 4);
		if (tries<4)
		{
			enemyActive[slot] = true;
			enemySprites[slot].setAction(4 + slot);
		}
	}
	private static void updateHud() {
		if (lives > 0)
		{
			bulletSprite.update(0, 2);
		}
		for (int i = 0; i < 4; i++)
		{
			if (enemyActive[i] && lives > 0)
			{
				enemySprites[i].update(0, 2);
				if (enemySprites[i].actionFinished)
				{
					// An approach animation (action 4 + slot) that runs to its end kills the
					// player.
					if (enemySprites[i].action < 8)
					{
						playerSprite.setAction(12);
						lives = 0;
					}
					enemyActive[i] = false;
				}
			}
		}

		drawText((new StringBuffer()).append("").append(bulletsLeft).toString(), 2, 5, 6, 28, 3);
		drawText((new StringBuffer()).append("").append(30 - killCount).toString(), 2, 5, 123, 28, 3);
		playerSprite.update(0, 2);
		if (playerSprite.actionFinished && lives > 0)
		{
			playerSprite.setAction(1);
		}
	}
	private static void fireShot() {
		int lowBound = 0;
		int i = 2;
		int distance = -1;
		int rawDistance = -1;
		// Action 3 aims at slots 2 and 3, and any other action at slots 0 and 1. The active enemy
		// with the highest frame is hit, and on a tie the lower slot wins.
		if (playerSprite.action == 3)
		{
			lowBound = 2;
			i = 4;
		}
		for (int j = lowBound; j < i; j++)
		{
			if (enemyActive[j]
					&& enemySprites[j].getFrame() > distance)
			{
				distance = enemySprites[j].getFrame();
				rawDistance = j;
			}
		}

		if (rawDistance > -1)
		{
			killCount++;
			// Actions 8 + slot are dying animations. updateHud frees a slot when one finishes
			// without costing a life.
			enemySprites[rawDistance].setAction(8 + rawDistance);
			addScore(100000 * (doubled ? 2 : 1), priceMultiplier);
			addScore(1000 * (doubled ? 2 : 1), 3);
		}
	}
	private static void unloadScene() {
		if (isActive(134))
		{
			return;
		}
		continueFlag = false;
		// Teardown waits 1000 ms after the state change.
		if (currentTime - stateStartTime < 1000L)
		{
			return;
		}

		if (dx >= 0)
		{
			unloadAnim(6);
			playerSprite.release();
			bulletSprite.release();
			enemySprites = null;
			unloadImage(15);
			System.gc();
			if (flashOn)
			{
				// Each leftover bullet is worth 500000. For example, 4 bullets left adds 2000000
				// before the flat win bonus.
				addScore(500000 * bulletsLeft, priceMultiplier);
				addScore(5000 * bulletsLeft, 3);
				addScore(0x16e360, priceMultiplier);
				addScore(15000, 3);
			}
			fillHeader(0x600000);
			dy = 474;
			if (dx == 0)
			{
				dy = 468;
			}
			startScript(dy, 20, 4, 1, 1, 1, 1);
			// dx = -1 means the script has started, so later calls only advance it.
			dx = -1;
			return;
		}
		advanceScript();
		if (adPlayed)
		{
			levelIndex = 0;
			gameState = 89;
			handleStep(0);
		}
	}
	private static void initFlags() {
		// This runs only once. Flags 1, 2, 4 and 6 are always off, and flag 3 follows
		// IgpController.enabled.
		if (enabledFlags != null)
		{
			return;
		}
		flagCount = 9;
		enabledFlags = new boolean[flagCount];
		for (int index = 0; index < flagCount; index++)
		{
			enabledFlags[index] = true;
		}
		if (!IgpController.enabled)
		{
			enabledFlags[3] = false;
		}
		enabledFlags[2] = false;
		enabledFlags[6] = false;
		enabledFlags[4] = false;
		enabledFlags[1] = false;
	}
	static int flagCount;
	private static Image backImage;
	public static int modeA;
	public static int modeB;
	public static int modeNone;
	static int cursorPos;
	static int levelIndex;
	static Sprite ballSprite;
	static Sprite cursorMenu;
	static Sprite ballMenu;
	static Sprite effectSprite;
	static Sprite bonusSprite;
	static int dx;
	static int dy;
	static long stateStartTime;
	static String currentText;
	static int timer;
	static long elapsedTime;
	static int counter;
	static boolean flashOn;
	static boolean continueFlag;
	static byte priceMultiplier;
	static int bonusLevel;
	static boolean doubled;
	static int tickCount;
	static int auxState;
	static int currentPhase;
	static int cooldownA;
	static int cooldownB;
	static int cooldownC;
	static int blendFactor;
	static int cooldownE;
	static int cooldownF;
	static int contactX;
	static byte lives;
	static byte strings[][];
	static boolean adPlayed;
	static int gameState;
	static int afterIntroState;
	static long currentTime;
	static byte keyStates[];
	static long spawnTime;
	static byte dirs[];
	static boolean lampStates[];
	static boolean blocked[];
	static Sprite actors2[];
	static long actorTime[];

	static 
	{
		flagCount = 0;
		modeA = 1;
		modeB = 2;
		modeNone = 0;
	}
}
