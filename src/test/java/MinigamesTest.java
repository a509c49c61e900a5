/*
 * Starts each minigame by writing pendingMinigame during table play, 0 for the shooter and 1 for
 * the building game, then plays it with taps and direct writes. enemyActive brings enemies on,
 * while killCount and actionArg push toward a result. Each phase is checked in turn: the intro,
 * 90, and its afterIntroState; the bank and image pair loaded for the game; the reward screen, 89,
 * with its clip in dy; the payout into scoreCounters[5] and its move into scoreCounters[0]; and
 * the release of the bank and image afterwards. Pause and restart go through the in-game menu,
 * states 85, 86 and 26.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Test;

public class MinigamesTest {
	@After
	public void stop() throws Exception {
		Emu.stop();
	}

	@Test
	public void shooterWinPaysBulletsLeftAndLossEndsIt() throws Exception {
		toTable();
		long score = pools()[0];
		Emu.set("pendingMinigame", 0);
		Emu.waitState(90, 3000);
		// The intro leads on to 129 for the shooter and to 132 for the building game.
		assertEquals(129, Emu.getInt("afterIntroState"));
		assertEquals("title strings[111]", 0, num("queuedEvent"));
		Emu.waitState(121, 10000);
		// Shooter assets: bank 6 and image 15, freed again when it ends.
		assertNotNull(((Object[]) Emu.get("animPaks"))[6]);
		assertNotNull(((Object[]) Emu.get("images"))[15]);
		// A round starts with 36 bullets; the pause test sees 35 after one shot.
		assertEquals(36, Emu.getInt("bulletsLeft"));
		Emu.tap(Emu.FIRE);
		Emu.waitState(130, 3000);
		Object[] enemies = (Object[]) Emu.get("enemySprites");
		boolean[] active = (boolean[]) Emu.get("enemyActive");
		// Enemy 1 appears 300 ms before enemy 0, so it has come further when LEFT fires.
		active[1] = true;
		Thread.sleep(300);
		active[0] = true;
		Emu.tap(Emu.LEFT);
		assertEquals("LEFT hits the more advanced left enemy", 9, seq(enemies[1]));
		assertEquals(4, seq(enemies[0]));
		active[3] = true;
		Emu.tap(Emu.RIGHT);
		assertEquals("RIGHT hits the right lanes", 11, seq(enemies[3]));
		assertEquals(2, Emu.getInt("killCount"));
		// 100000 a kill, two kills so far.
		assertEquals(200000, pools()[5]);
		// The kill after 29 ends the round in a win.
		Emu.set("killCount", 29);
		Emu.tap(Emu.LEFT);
		Emu.waitState(89, 10000);
		assertEquals("win clip", 468, Emu.getInt("dy"));
		// Three real kills give 300000, the 33 bullets left pay 500000 each and 1500000 is added:
		// 300000 + 16500000 + 1500000 = 18300000, the figure the reward screen shows.
		assertEquals(300000 + 33 * 500000 + 1500000, pools()[5]);
		assertNull(((Object[]) Emu.get("animPaks"))[6]);
		assertNull(((Object[]) Emu.get("images"))[15]);
		// Row 184 lies in the plunger lane, rows 179 to 188.
		assertEquals("handleStep(0) puts the ball back in the lane", 184, ballY());
		assertEquals(Emu.text(72) + "\n18300000", fireOnReward());
		assertTrue("shooter unlocked", ((boolean[]) Emu.get("unlocked"))[6]);
		// FIRE on the reward moves pool 5 into the score.
		assertEquals(score + 18300000, pools()[0]);
		// No key is pressed, yet the ball rises above row 179, the top of the lane.
		Emu.waitFor("the relaunched ball to leave the lane", () -> ballY() < 179, 3000);
		assertEquals("the minigame does not start again", 63, Emu.state());

		// A second round, played to a loss by leaving an enemy active.
		Emu.set("pendingMinigame", 0);
		Emu.waitState(121, 10000);
		Emu.tap(Emu.FIRE);
		Emu.waitState(130, 3000);
		((boolean[]) Emu.get("enemyActive"))[2] = true;
		Emu.waitState(131, 10000);
		assertEquals(0, Emu.getInt("lives"));
		Emu.waitState(89, 5000);
		assertEquals("loss clip", 474, Emu.getInt("dy"));
		pauseAndResume(89, 89);
		// A loss pays nothing: pool 5 shows 0.
		assertEquals(Emu.text(72) + "\n0", fireOnReward());
	}

	@Test
	public void buildingGameCostsLivesAndPaysDoubledOnARepeatWin() throws Exception {
		toTable();
		long score = pools()[0];
		((boolean[]) Emu.get("unlocked"))[5] = true;
		Emu.set("pendingMinigame", 1);
		Emu.waitState(90, 3000);
		assertEquals(132, Emu.getInt("afterIntroState"));
		assertEquals("title strings[112]", 1, num("queuedEvent"));
		Emu.waitState(121, 10000);
		assertNotNull(((Object[]) Emu.get("animPaks"))[5]);
		assertNotNull(((Object[]) Emu.get("images"))[16]);
		// The building game starts with 3 lives.
		assertEquals(3, Emu.getInt("lives"));
		Emu.tap(Emu.FIRE);
		Emu.waitState(133, 3000);
		// Facing the attacker lets it hit: lives drop from 3 to 2.
		face(attacker(), true);
		Emu.waitFor("the hit", () -> num("lives") == 2, 10000);
		Emu.waitFor("the attacker to leave", () -> side() == 3, 5000);
		// With actionArg 19 and the player turned away, the game reaches 134 with no further life
		// lost.
		Emu.set("actionArg", (byte) 19);
		face(attacker(), false);
		Emu.waitState(134, 10000);
		assertEquals(2, num("lives"));
		Emu.waitState(89, 5000);
		assertEquals("win clip", 492, Emu.getInt("dy"));
		// 50000 and 4950000 make 5000000, doubled to 10000000 on the reward screen.
		assertEquals(50000 + 4950000, pools()[5]);
		assertNull(((Object[]) Emu.get("animPaks"))[5]);
		assertNull(((Object[]) Emu.get("images"))[16]);
		assertEquals(Emu.text(72) + "\n10000000", fireOnReward());
		assertTrue("repeat win doubles", (Boolean) Emu.get("doubleScore"));
		assertEquals(score + 2 * 5000000, pools()[0]);
	}

	@Test
	public void pauseInsideMinigamesResumesInPlaceAndRestartFreesThem() throws Exception {
		toTable();
		Emu.set("pendingMinigame", 0);
		Emu.waitState(90, 3000);
		pauseAndResume(90, 90);
		Emu.waitState(121, 10000);
		// Paused in 121, the game records 125 as its place, yet resumes in 121.
		pauseAndResume(125, 121);
		Emu.tap(Emu.FIRE);
		Emu.waitState(130, 3000);
		((boolean[]) Emu.get("enemyActive"))[0] = true;
		Emu.tap(Emu.LEFT);
		pauseAndResume(130, 130);
		// The kill and the shot made before the pause are kept.
		assertEquals(1, num("killCount"));
		assertEquals(35, num("bulletsLeft"));
		restart();
		assertNull(((Object[]) Emu.get("animPaks"))[6]);
		assertNull(((Object[]) Emu.get("images"))[15]);

		// After the restart the game sits at game over, so toPlay confirms its prompts to reach
		// play again.
		toPlay();
		Emu.set("pendingMinigame", 1);
		Emu.waitState(121, 10000);
		Emu.tap(Emu.FIRE);
		Emu.waitState(133, 3000);
		face(attacker(), true);
		int facing = num("dirState");
		pauseAndResume(133, 133);
		// The facing survives the pause.
		assertEquals(facing, num("dirState"));
		Emu.waitFor("the hit", () -> num("lives") == 2, 10000);
		restart();
		assertNull(((Object[]) Emu.get("animPaks"))[5]);
		assertNull(((Object[]) Emu.get("images"))[16]);
	}

	// LSK pauses (85, 86) keeping resumeAt; Resume returns through it to state.
	private static void pauseAndResume(int resumeAt, int state) throws Exception {
		Emu.tap(Emu.LSK);
		Emu.waitState(86, 3000);
		// pausedState holds where play resumes from.
		assertEquals(resumeAt, num("pausedState"));
		Emu.tap(Emu.FIRE);
		Emu.waitState(state, 3000);
	}

	// LSK, then Restart (third item) and Yes: state 88 frees the minigame and goes to game over.
	private static void restart() throws Exception {
		Emu.tap(Emu.LSK);
		Emu.waitState(86, 3000);
		Emu.tap(Emu.DOWN);
		Emu.tap(Emu.DOWN);
		Emu.tap(Emu.FIRE);
		Emu.waitState(26, 3000);
		Emu.tap(Emu.FIRE);
		Emu.waitFor("game over", () -> Emu.state() == 65 || Emu.state() == 66 || Emu.state() == 74, 3000);
	}

	// Waits for an attacker to wind up and returns its side (0 left, 1 right).
	private static int attacker() throws Exception {
		Emu.waitFor("an attacker", () -> side() < 3, 10000);
		return side();
	}

	private static int side() {
		byte[] dirs = (byte[]) value("dirs");
		// 3 while neither side has an attacker, as the waits in attacker() and the leave check
		// rely on; the min picks the side that has one.
		return Math.min(dirs[0], dirs[1]);
	}

	// Turns the player toward the side (or away from it) once it stands idle.
	private static void face(int side, boolean toward) throws Exception {
		// 1 - side is the other side: 0 becomes 1 and 1 becomes 0.
		int want = toward ? side : 1 - side;
		// Waits until the cursorMenu sprite plays a sequence whose number mod 3 is 1, e.g. 4,
		// before any turn is tapped.
		Emu.waitFor("the player idle", () -> seq(value("cursorMenu")) % 3 == 1, 5000);
		// One tap turns; none is needed if already facing that way.
		if (num("dirState") != want) Emu.tap(want == 0 ? Emu.LEFT : Emu.RIGHT);
		Emu.waitFor("the turn", () -> num("dirState") == want, 3000);
	}

	// FIRE on the blinking prompt of the reward screen (state 89, step 6) returns to the table;
	// the pool text the screen showed is returned.
	private static String fireOnReward() throws Exception {
		// levelIndex serves as the reward screen's step here; 6 is the blinking prompt.
		Emu.waitFor("the reward prompt", () -> num("levelIndex") == 6, 10000);
		// Read before the tap, while the screen still shows the pool.
		String text = (String) Emu.get("currentText");
		Emu.tap(Emu.FIRE);
		Emu.waitState(63, 2000);
		return text;
	}

	// A GameScreen field, for conditions.
	private static Object value(String name) {
		try {
			return Emu.get(name);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// The sequence a Sprite plays.
	private static int seq(Object sprite) {
		try {
			// Read from the Sprite's runtime class, which the game's loader provides.
			Field f = sprite.getClass().getDeclaredField("sequence");
			f.setAccessible(true);
			return f.getInt(sprite);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static int num(String name) {
		return ((Number) value(name)).intValue();
	}

	private static int ballY() {
		// Pixel row of ball 0: positions carry 6 fraction bits.
		return ((int[]) value("posY"))[0] >> 6;
	}

	private static long[] pools() throws Exception {
		return (long[]) Emu.get("scoreCounters");
	}

	// Boots a fresh game to table play (state 63).
	private static void toTable() throws Exception {
		Emu.start(true);
		toPlay();
	}

	// Confirms every prompt on the way to table play (state 63).
	private static void toPlay() throws Exception {
		long end = System.currentTimeMillis() + 60000;
		// Polls every 30 ms and taps FIRE at each prompt: the sound question 11, splash 48, menu
		// 14, intro 59 and score screen 75. The logos run their full time, hence the 60 s limit.
		for (int s; (s = Emu.state()) != 63; Thread.sleep(30)) {
			if (System.currentTimeMillis() > end) fail("stuck in state " + s);
			if (s == 11 || s == 48 || s == 14 || s == 59 || s == 75) Emu.tap(Emu.FIRE);
		}
	}
}
