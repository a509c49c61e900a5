/*
 * Drives a running game by reflection. play() boots it to table play, park() rests ball 0 in the
 * open field, and hit, hole and award run the game's private rules through call, which reports the
 * score each rule adds. call raises isBusy so the loop skips frames, sleeps so a frame already
 * under way can finish, invokes the method by handle and then lowers the flag, so a rule never
 * runs during a frame. Every helper reads game fields by name through Emu, so play() must come
 * first in each test. stop() tears the game down afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import org.junit.After;
import org.junit.Test;

/**
 * Table modes, mystery awards, event scripts and unlock flags (J7, J8): each test starts a new
 * game, puts a map value's rule (processAction) or an award (handleStep) through the game's own
 * code between two frames, and checks what the mode does.
 */
public class TableModesTest {
	/**
	 * Runs after every test, so each test boots a fresh game and sees none of another test's
	 * fields.
	 */
	@After
	public void stop() throws Exception {
		Emu.stop();
	}

	@Test
	public void eventScriptRunsInTheTitleBarAndEndsAtOnceWhenAnotherStarts() throws Throwable {
		play();
		park();
		lightAllLanes();
		// Lighting the three lanes starts event script 10, which shows as phase 12 with the event
		// id in args()[0] and its step in args()[1].
		assertEquals(12, phase());
		assertEquals(10, args()[0]);
		Emu.waitFor("event 10 to reach step 1", () -> args()[1] == 1, 3000);
		assertTrue(shown().contains(Emu.text(38) + "\n" + Emu.text(42) + " " + Emu.text(40)));
		// Map value 41 starts another event, which must end event 10 at once and drop the phase to
		// 0; unlock flag 0, set by the lane set, stays on.
		hit(41);
		assertEquals(0, phase());
		assertTrue(unlocked(0));
	}

	@Test
	public void laneComboPaysUnlocksFlag0AndThenRaisesTheCombo() throws Throwable {
		play();
		park();
		long before = score();
		lightAllLanes();
		// Worked example: three lanes at 50000 each plus 500000 for the full set means the score
		// rises by 650000 in all.
		assertEquals(before + 3 * 50000 + 500000, score());
		Emu.waitFor("event 10 to end", () -> phase() != 12, 10000);
		assertTrue(unlocked(0));
		assertEquals(1, lamp(33));
		// A second full lane set, once event 10 is over, raises comboLevel to 2 and lights lamp
		// 58; the queued message ends with the level number 2.
		lightAllLanes();
		assertEquals(2, Emu.getInt("comboLevel"));
		assertEquals(1, lamp(58));
		assertTrue(shown().contains("@_" + Emu.text(168) + "\n" + Emu.text(169) + 2));
	}

	@Test
	public void chimesModeClearsThreeChimesAndEndsWithEvent4() throws Throwable {
		play();
		park();
		// Nine hits on 61 queue exactly texts 50 and 55; the tenth hit sets bit 0 of flags, the
		// chimes mode.
		for (int i = 0; i < 9; i++) hit(61);
		assertEquals("[" + Emu.text(50) + ", " + Emu.text(55) + "]", shown());
		hit(61);
		assertEquals(1, Emu.getInt("flags") & 1);
		Emu.waitFor("the 60 s countdown", () -> phase() == 22, 3000);
		// A toggle that is long due shows the message; the countdown then comes back for its 6 s.
		Emu.set("startTime", 0L);
		Emu.waitFor("the message", () -> (Boolean) get("laneMessageShown"), 2000);
		Emu.waitFor("the countdown", () -> !(Boolean) get("laneMessageShown"), 8000);
		// Eight samples 70 ms apart, over half a second in all, prove that the message stays
		// hidden once the countdown is back.
		for (int i = 0; i < 8; i++, Thread.sleep(70)) assertFalse((Boolean) get("laneMessageShown"));
		long before = score();
		// These six targets clear the chimes; together they must raise the score by at least
		// 3000000.
		hit(36);
		hit(37);
		hit(54);
		hit(55);
		hit(44);
		hit(64);
		assertTrue(score() >= before + 3000000);
		// Event 4 ends the mode: bit 0 of flags clears, and unlock flag 1 and lamp 34 follow.
		Emu.waitFor("event 4", () -> args()[0] == 4 && phase() == 12, 5000);
		assertEquals(0, Emu.getInt("flags") & 1);
		Emu.waitFor("unlock flag 1", () -> unlocked(1), 10000);
		assertEquals(1, lamp(34));
	}

	@Test
	public void enemiesMultiballRunsFromIntroToEvent5() throws Throwable {
		play();
		// Without park, map value 27 starts event 0, the enemies intro; after half a second FIRE
		// moves past it.
		hit(27);
		assertEquals(0, args()[0]);
		Thread.sleep(500);
		Emu.tap(Emu.FIRE);
		Emu.waitFor("enemies mode", () -> (getInt("flags") & 4) != 0, 10000);
		Emu.waitFor("the relaunched ball and a roaming target", () -> getInt("actorCount") == 2, 5000);
		// Snapshot of pool 1, which the target hits feed in place of the score.
		long pool = ((long[]) Emu.get("scoreCounters"))[1];
		int[] x = (int[]) Emu.get("posX"), y = (int[]) Emu.get("posY");
		// On each poll the roaming target (actor 1) is moved onto ball 0, so the game's own
		// collision makes the hit; the wait ends when modeHits reaches 1.
		Emu.waitFor("a hit on the target", () -> {
			x[1] = x[0];
			y[1] = y[0];
			return getInt("modeHits") == 1;
		}, 3000);
		assertTrue(((long[]) Emu.get("scoreCounters"))[1] >= pool + 50000);
		// With modeHits already at 4, the next hit on 27 completes the mode.
		Emu.set("modeHits", 4);
		hit(27);
		assertTrue((Boolean) Emu.get("completed"));
		Emu.waitFor("event 5", () -> args()[0] == 5 && phase() == 12, 15000);
		long before = score();
		// Event 5 pays pool 1 into the score, zeroes the pool, clears bit 2 of flags and sets
		// unlock flag 4.
		Emu.waitFor("event 5 to pay pool 1 and end the mode", () -> (getInt("flags") & 4) == 0, 15000);
		assertTrue(unlocked(4));
		assertTrue(score() > before);
		assertEquals(0, ((long[]) Emu.get("scoreCounters"))[1]);
	}

	@Test
	public void loopsBumpersAndKickbacksPay() throws Throwable {
		play();
		long before = score();
		// Ten rounds of map values 29 and 42; the expected rise is 55 × 50000 = 2750000, and
		// endCounter ends at 1.
		for (int i = 0; i < 10; i++) {
			hit(29);
			hit(42);
		}
		assertEquals(before + 50000 * 55, score());
		assertEquals(1, Emu.getInt("endCounter"));
		// cursorW counts the spare balls. Fifteen rounds of 46 and 51 must add one ball and pay
		// 120 × 50000 + 10000000 = 16000000.
		int balls = Emu.getInt("cursorW");
		before = score();
		for (int i = 0; i < 15; i++) {
			hit(46);
			hit(51);
		}
		assertEquals(before + 50000 * 120 + 10000000, score());
		assertEquals(balls + 1, Emu.getInt("cursorW"));
		before = score();
		// Three hits on 75 pay 2250 each, 6750 in all, and leave multiball on.
		for (int i = 0; i < 3; i++) hit(75);
		assertEquals(before + 3 * 2250, score());
		assertTrue((Boolean) Emu.get("isMultiball"));
		// Map value 32 sets bit 1 of optionBits. Map value 35 then uses it: it pays 50000, clears
		// the bit and sends ball 0 upward (negative velY).
		hit(32);
		assertEquals(2, Emu.getInt("optionBits") & 2);
		before = score();
		hit(35);
		assertEquals(before + 50000, score());
		assertEquals(0, Emu.getInt("optionBits") & 2);
		assertTrue(((int[]) Emu.get("velY"))[0] < 0);
	}

	@Test
	public void mysteryAwardRollsPausesStopsAndApplies() throws Throwable {
		play();
		hit(36);
		hit(37);
		((int[]) Emu.get("speed"))[0] = 4608;
		hit(28);
		Emu.waitState(83, 10000);
		// LSK during the roll (state 83) opens the pause menu (86); FIRE returns to the roll.
		Emu.tap(Emu.LSK);
		Emu.waitState(86, 5000);
		Emu.tap(Emu.FIRE);
		Emu.waitState(83, 5000);
		// Fixing the slot before the stopping FIRE makes the roll land on the award worth 750000;
		// the roll's end then clears rollAllowed[1] and returns to table play.
		Emu.set("selectedSlot", 1);
		long before = score();
		Emu.tap(Emu.FIRE);
		Emu.waitState(63, 10000);
		assertEquals(before + 750000, score());
		assertTrue(!((boolean[]) Emu.get("rollAllowed"))[1]);
	}

	@Test
	public void rolloversOpenAWindowInWhichHole28StartsTheBuildingGame() throws Throwable {
		play();
		park();
		// Each hit returns its rule's score: 1010 per rollover three times, plus 500000 for the
		// full set, 503030 in all.
		assertEquals(3 * 1010 + 500000, hit(23) + hit(24) + hit(25));
		// The set opens the window, bit 1 of flags, with timer 7 at 15000.
		assertEquals(2, getInt("flags") & 2);
		assertEquals(15000, timers()[7]);
		expire(7);
		Emu.waitFor("the window to close", () -> (getInt("flags") & 2) == 0, 3000);
		// With the window closed, hole 28 starts nothing, so pendingMinigame stays -1.
		hit(28);
		assertEquals(-1, getInt("pendingMinigame"));
		hit(23);
		hit(24);
		hit(25);
		// Hole 28 rolled into while the window is open goes to state 90, with event 1 queued and
		// state 132 to follow the intro.
		hole(28);
		Emu.waitState(90, 5000);
		assertEquals(1, getInt("queuedEvent"));
		assertEquals(132, getInt("afterIntroState"));
	}

	@Test
	public void frenzyCountsToFiftyAndTheLastCapturedBallEndsItWithEvent8() throws Throwable {
		play();
		// Three hits on 41 start event 3.
		hit(41);
		hit(41);
		hit(41);
		assertEquals(3, args()[0]);
		// the hint lane keeps the ball; the frenzy launches two, which both flippers held cradle
		assertEquals(0, getInt("actorCount"));
		// DOWN is held for the whole frenzy so both flippers cradle the balls; the finally
		// releases it even when a wait fails.
		Emu.press(Emu.DOWN);
		try {
			Emu.waitFor("frenzy", () -> (getInt("flags") & 8) != 0, 20000);
			Emu.waitFor("two balls", () -> getInt("actorCount") == 2, 10000);
			// From 49, a single hit on 61 reaches the count of 50; the hit itself adds nothing to
			// the score and queues text 190.
			Emu.set("modeHits", 49);
			assertEquals(0, hit(61));
			assertEquals(50, getInt("modeHits"));
			assertTrue(shown().contains(Emu.text(190)));
			// Captures the balls one at a time. Each pass waits for a ball that no hole holds,
			// gives it rolling speed, runs hole 28's rule for it, and waits until actorCount falls
			// below the pass's starting count.
			while (getInt("actorCount") > 0) {
				int n = getInt("actorCount");
				Emu.waitFor("a ball in play", () -> free() >= 0, 5000);
				int b = free();
				((int[]) Emu.get("speed"))[b] = 4608;
				call("processAction", 28, b, true);
				Emu.waitFor("the captured ball to go", () -> getInt("actorCount") < n, 5000);
			}
		} finally {
			Emu.release(Emu.DOWN);
		}
		Emu.waitFor("event 8", () -> args()[0] == 8 && phase() == 12, 3000);
		Emu.waitFor("unlock flag 7", () -> unlocked(7), 5000);
		Emu.waitFor("the frenzy to end", () -> (getInt("flags") & 8) == 0, 30000);
	}

	@Test
	public void target55OpensHole47TwiceForAwardsAndThenTheShooter() throws Throwable {
		play();
		park();
		// Two passes. Targets 54 and 55 open hole 47 (bit 5 of flags, timer 8 at 15000), and the
		// hole pays 40000 plus the pass's award: 2040000, then 5040000. repark waits for the ball
		// to come back out.
		for (long award : new long[] {2000000, 5000000}) {
			hit(54);
			hit(55);
			assertEquals(32, getInt("flags") & 32);
			assertEquals(15000, timers()[8]);
			assertEquals(40000 + award, hole(47));
			assertEquals(0, getInt("flags") & 32);
			repark();
		}
		// The third opening of hole 47 goes to state 90 with event 0 queued, which the test name
		// calls the shooter.
		hit(54);
		hit(55);
		hole(47);
		Emu.waitState(90, 10000);
		assertEquals(0, getInt("queuedEvent"));
	}

	@Test
	public void targets57to59OpenHole43ForTheTimedCollect() throws Throwable {
		play();
		park();
		Emu.set("cooldownCount", 2);
		hit(57);
		// With cooldownCount at 2, hits on 57 and 58 are enough: 58 pays 101010 and opens hole 43
		// (bit 6 of flags, timer 9 at 20000).
		assertEquals(1010 + 100000, hit(58));
		assertEquals(64, getInt("flags") & 64);
		assertEquals(20000, timers()[9]);
		// Hole 43 starts the timed collect: bit 7 of flags, timer 4 at 60000, phase 18, and texts
		// 116 and 117.
		hit(43);
		assertEquals(128, getInt("flags") & 128);
		assertEquals(60000, timers()[4]);
		assertEquals(18, phase());
		assertTrue(shown().contains(Emu.text(116) + "\n" + Emu.text(117)));
		// During the collect, map value 22 adds nothing to the score and 7500 to pool 2.
		assertEquals(0, hit(22));
		assertEquals(7500, pool(2));
		expire(4);
		Emu.waitFor("the collect phase to end", () -> timers()[4] == -1, 3000);
		assertTrue(shown().contains(Emu.text(190)));
		long before = score();
		// After the collect ends, hole 28 starts event 6, which pays ten times pool 2: 10 × 7500 =
		// 75000.
		hit(28);
		assertEquals(6, args()[0]);
		Emu.waitFor("unlock flag 3", () -> unlocked(3), 3000);
		Emu.waitFor("event 6 to pay", () -> score() != before, 20000);
		assertEquals(before + 10 * 7500, score());
		// With cooldownCount at 1, a single hit on 57 opens hole 43 again; the drain (12) then
		// starts event 7 and clears bit 7.
		Emu.set("cooldownCount", 1);
		hit(57);
		hit(43);
		assertEquals(128, getInt("flags") & 128);
		hit(12);
		assertEquals(7, args()[0]);
		assertEquals(0, getInt("flags") & 128);
	}

	@Test
	public void snakeLosesAPartPerBallHitAndHole27EndsItWithEvent15() throws Throwable {
		play();
		park();
		// Mystery award 7 starts event 14 with a snake of four parts.
		award(7);
		assertEquals(14, args()[0]);
		assertEquals(4, getInt("snakeLength"));
		int[] x = (int[]) Emu.get("snakeX"), y = (int[]) Emu.get("snakeY");
		// the head crawls from the first waypoint (45,105) to the second (80,105), the parts 5 px apart
		assertEquals(105, y[0] >> 6, 1);
		assertEquals((x[0] >> 6) - 15, x[3] >> 6, 2);
		long before = score();
		// Two passes. Each pass moves the ball away to (64,40), waits, and then on every poll puts
		// it on the head until the length drops, taking the snake from 4 parts to 2.
		for (int parts = 3; parts >= 2; parts--) {
			place(64, 40);
			Thread.sleep(200);
			int n = parts;
			Emu.waitFor("a hit on the snake", () -> {
				try {
					place(x[0] >> 6, y[0] >> 6);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				return getInt("snakeLength") <= n;
			}, 5000);
		}
		// Worked example: the two part hits together pay 4000000.
		assertEquals(before + 4000000, score());
		Emu.waitFor("the snake to go", () -> getInt("snakeLength") == 0, 5000);
		park();
		// Once the snake is gone, map value 27 starts event 15; it sets unlock flag 2 and clears
		// bit 9 of flags.
		hit(27);
		assertEquals(15, args()[0]);
		Emu.waitFor("unlock flag 2", () -> unlocked(2), 3000);
		Emu.waitFor("event 15 to end", () -> phase() != 12, 20000);
		assertEquals(0, getInt("flags") & 512);
	}

	@Test
	public void allEightUnlocksStartWizardModeAndHole28EndsItWithEvent17() throws Throwable {
		play();
		park();
		// Flags 1 to 7 are preset, so the lane set, which grants flag 0, completes all eight and
		// starts wizard mode (bit 4 of flags, event 16).
		for (int i = 1; i < 8; i++) ((boolean[]) Emu.get("unlocked"))[i] = true;
		lightAllLanes();
		Emu.waitFor("wizard mode", () -> (getInt("flags") & 16) != 0 && args()[0] == 16, 10000);
		int balls = Emu.getInt("cursorW");
		long before = score();
		hit(28);
		assertEquals(17, args()[0]);
		Emu.waitFor("event 17 to end wizard mode", () -> (getInt("flags") & 16) == 0, 30000);
		// Hole 28 and event 17 together pay 40000 + 30000000. Event 17 also adds a ball, sets
		// bonusMode to 1 and clears all eight unlocks.
		assertEquals(before + 40000 + 30000000, score());
		assertEquals(balls + 1, Emu.getInt("cursorW"));
		assertEquals(1, Emu.getInt("bonusMode"));
		for (int i = 0; i < 8; i++) assertFalse(unlocked(i));
	}

	@Test
	public void jackpotPaysPool3TimesTheComboAndRefillsThePool() throws Throwable {
		play();
		park();
		// Worked example: combo 2 × pool 3 at 6000000 = 12000000. Zeroing roll chance 13 lets the
		// test see the combo's reset restore it.
		Emu.set("comboLevel", (byte) 2);
		((long[]) Emu.get("scoreCounters"))[3] = 6000000;
		((int[]) Emu.get("rollChances"))[13] = 0;
		long before = score();
		award(13);
		// Award 13 starts event 11, the jackpot. It pays the product, refills pool 3 to 5000000
		// and resets the combo to 0.
		assertEquals(11, args()[0]);
		Emu.waitFor("the jackpot", () -> score() != before, 20000);
		assertEquals(before + 12000000, score());
		assertEquals(5000000, pool(3));
		assertEquals(0, getInt("comboLevel"));
		// the combo's reset puts back the roulette's starting weights
		assertEquals(10485, ((int[]) Emu.get("rollChances"))[13]);
	}

	@Test
	public void aModeEndKeepsTheKickbackLitAndADrainClearsTheModeFlags() throws Throwable {
		play();
		park();
		// Bit 1 of optionBits is the kickback. Opening and expiring the 57/58 window must leave it
		// and lamp 42 lit.
		hit(32);
		assertEquals(2, getInt("optionBits"));
		Emu.set("cooldownCount", 2);
		hit(57);
		hit(58);
		expire(9);
		Emu.waitFor("the window to close", () -> (getInt("flags") & 64) == 0, 3000);
		assertEquals(2, getInt("optionBits"));
		assertEquals(1, lamp(42));
		Emu.set("cooldownCount", 2);
		hit(57);
		hit(58);
		assertEquals(64, getInt("flags") & 64);
		// with the saver's time over, the drain loses the ball and ends the open modes
		timers()[0] = -1;
		hit(12);
		// Every mode flag is cleared by the lost ball, including the reopened window's bit 6.
		assertEquals(0, getInt("flags"));
	}

	@Test
	public void aRepeatedUnlockSaysSoAndDoublesTheReward() throws Throwable {
		play();
		park();
		((boolean[]) Emu.get("unlocked"))[1] = true;
		Emu.set("countdown", 1);
		hit(61);
		for (int a : new int[] {36, 37, 54, 55, 44, 64}) hit(a);
		Emu.waitFor("event 4", () -> args()[0] == 4 && args()[1] > 0, 5000);
		// The repeat is announced with texts 142 and 143, and the reward is 12000000.
		assertTrue(shown().contains(Emu.text(142) + "\n" + Emu.text(143)));
		assertEquals(1, lamp(34));
		repark();
		assertTrue(args()[1] < 6);
		long before = score();
		Emu.waitFor("the award", () -> score() != before, 15000);
		assertEquals(before + 12000000, score());
	}

	/** Boots a fresh game to table play (state 63). */
	private static void play() throws Exception {
		// Each tap waits for its state first, because a FIRE sent to the wrong screen would be
		// lost: states 11, 48, 14 and 59 in turn, then table play.
		Emu.start(true);
		Emu.waitState(11, 20000);
		Emu.tap(Emu.FIRE);
		Emu.waitState(48, 20000);
		Emu.tap(Emu.FIRE);
		Emu.waitState(14, 20000);
		Emu.tap(Emu.FIRE);
		Emu.waitState(59, 30000);
		Emu.tap(Emu.FIRE);
		Emu.waitState(63, 20000);
	}

	/**
	 * Rests ball 0 in the open field with the game's free-move switch: in the plunger lane the
	 * ball's own tile would reset the phase and the launch bonus every frame.
	 */
	private static void park() throws Exception {
		// The free-move switch keeps the placed ball where it is; the sleep lets frames take the
		// new position.
		Emu.set("ballSteered", true);
		place(64, 128);
		Thread.sleep(300);
	}

	/** A ball that no hole holds, or -1. */
	private static int free() {
		int[][] states = (int[][]) get("ballStates");
		// The low three bits of a ball's third state word are 0 only while no hole holds it.
		for (int b = 0; b < getInt("actorCount"); b++) if ((states[b][2] & 7) == 0) return b;
		return -1;
	}

	/** Waits until ball 0 is back in play from a hole or the re-entry, then parks it again. */
	private static void repark() throws Exception {
		Emu.waitFor("the ball back in play", () -> (((int[][]) get("ballStates"))[0][2] & 7) == 0, 10000);
		park();
	}

	/**
	 * Positions are kept in 1/64 pixel. Unlike a full reset, this leaves the velocity unchanged.
	 */
	private static void place(int x, int y) throws Exception {
		((int[]) Emu.get("posX"))[0] = x << 6;
		((int[]) Emu.get("posY"))[0] = y << 6;
	}

	/** Runs the table rule of map value a for ball 0, as a hit queued by the ball would; returns its score. */
	private static long hit(int a) throws Throwable {
		// Passes ball 0 and true, in the same form that free-ball captures use.
		return call("processAction", a, 0, true);
	}

	/** Hits hole a with ball 0 rolling in (a resting ball's sprite stays on frame 0); returns its score. */
	private static long hole(int a) throws Throwable {
		((int[]) Emu.get("speed"))[0] = 4608;
		return hit(a);
	}

	/** Applies mystery award n as the roll's end (state 84) does; returns its score. */
	private static long award(int n) throws Throwable {
		// handleStep reads the award number from ballX, so the field is set first.
		Emu.set("ballX", n);
		return call("handleStep", 2);
	}

	/** Calls a GameScreen method between two frames (the loop skips frames while isBusy); returns what it added to the score. */
	private static long call(String name, Object... args) throws Throwable {
		// Loads GameScreen through the game's own class loader, so the call reaches the running
		// game's class. The first declared method with this name and argument count is used.
		for (Method m : Class.forName("GameScreen", true, Emu.loader()).getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				// privateLookupIn gives access to the private method without setAccessible.
				MethodHandle h = MethodHandles.privateLookupIn(m.getDeclaringClass(), MethodHandles.lookup()).unreflect(m);
				Emu.set("isBusy", true);
				try {
					// The 100 ms let a frame already under way finish before the rule runs.
					Thread.sleep(100);
					long before = score();
					h.invokeWithArguments(args);
					return score() - before;
				} finally {
					// Cleared in finally, so a rule that throws still lets the loop run again.
					Emu.set("isBusy", false);
					// a gap of over 600 ms between frames would pause the game
					Thread.sleep(150);
				}
			}
		}
		// Reached only if GameScreen has no method with this name and argument count.
		throw new NoSuchMethodException(name);
	}

	/** Lets timer t run out on the next frame. */
	private static void expire(int t) throws Exception {
		timers()[t] = 50;
	}

	private static int[] timers() {
		return (int[]) get("actionCounters");
	}

	private static boolean unlocked(int i) {
		return ((boolean[]) get("unlocked"))[i];
	}

	private static long pool(int i) throws Exception {
		return ((long[]) Emu.get("scoreCounters"))[i];
	}

	/** Lights the three top lanes from dark. */
	private static void lightAllLanes() throws Throwable {
		hit(38);
		hit(39);
		hit(40);
	}

	/** The texts the game has queued, as the message queue lists them. */
	private static String shown() {
		// The queue's own string form, so checks can use contains or an exact bracketed list.
		return String.valueOf(get("queuedMessages"));
	}

	private static int[] args() {
		return (int[]) get("actionArgs");
	}

	private static int lamp(int n) throws Exception {
		// A lamp's state is the byte in tileTypes at the same index.
		return ((byte[]) Emu.get("tileTypes"))[n];
	}

	private static Object get(String field) {
		try {
			return Emu.get(field);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static int getInt(String field) {
		return ((Number) get(field)).intValue();
	}

	private static long score() {
		return ((long[]) get("scoreCounters"))[0];
	}

	private static int phase() {
		return getInt("currentPhase");
	}
}
