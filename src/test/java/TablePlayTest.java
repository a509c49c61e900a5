/*
 * Plays the table through the emulator's keys and by writing game fields. toIntro boots and walks
 * the menus, recording the states it passes in the shared set seen. toTable goes one step further,
 * to the ball resting in the plunger lane. From there each test presses keys, places the ball,
 * calls screen or MIDlet lifecycle methods, and then waits on states and fields. seen is static
 * and cleared by every toIntro, so it holds only the latest boot's states.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Table play (jobs J4, J6, J9, J13, J14, J23): a new game, the plunger, flippers, hits, drains, pause and interruptions. */
public class TablePlayTest {
	/**
	 * Filled by toIntro; read by the test that checks the loading states.
	 */
	private static final Set<Integer> seen = new HashSet<>();

	@After
	public void stop() throws Exception {
		Emu.stop();
	}

	/** Boots, answers No to the sound question (a silent game still notes its track), leaves the splash and picks Play, up to the table intro (59), noting the states passed. */
	private static void toIntro() throws Exception {
		Emu.start(true);
		seen.clear();
		// A single 60 s deadline covers both loops.
		long end = System.currentTimeMillis() + 60000;
		int s;
		while ((s = Emu.state()) != 14) {
			// At state 11, RSK answers No to sound; at 48, FIRE leaves the splash.
			if (s == 11 || s == 48) Emu.tap(s == 11 ? Emu.RSK : Emu.FIRE);
			if (System.currentTimeMillis() > end) throw new AssertionError("stuck in state " + s);
			Thread.sleep(30);
		}
		Emu.tap(Emu.FIRE);
		while ((s = Emu.state()) != 59) {
			seen.add(s);
			if (System.currentTimeMillis() > end) throw new AssertionError("stuck in state " + s);
			// Polls every 5 ms so that brief loading states are still recorded.
			Thread.sleep(5);
		}
		Thread.sleep(200);
	}

	/** Starts a game and waits until the ball lies in the plunger lane. */
	private static void toTable() throws Exception {
		toIntro();
		Thread.sleep(300);
		Emu.tap(Emu.FIRE);
		Emu.waitState(63, 10000);
		Thread.sleep(100);
	}

	private static int ballX() throws Exception {
		// Pixel position of ball 0, from its 1/64-pixel coordinate.
		return ((int[]) Emu.get("posX"))[0] >> 6;
	}

	private static int ballY() throws Exception {
		return ((int[]) Emu.get("posY"))[0] >> 6;
	}

	private static int num(String field) {
		try {
			return Emu.getInt(field);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Puts ball 0 at rest at the pixel (x, y) of the table. */
	private static void place(int x, int y) throws Exception {
		((int[]) Emu.get("velX"))[0] = 0;
		((int[]) Emu.get("velY"))[0] = 0;
		((int[]) Emu.get("posX"))[0] = x << 6;
		((int[]) Emu.get("posY"))[0] = y << 6;
	}

	/** Whether a queued message of the title bar holds text id i. */
	private static boolean shows(int i) {
		try {
			// Text id i is decoded with the platform charset, and a message matches if it contains
			// the text.
			String t = new String(((byte[][]) Emu.get("strings"))[i]);
			for (Object m : (Vector<?>) Emu.get("queuedMessages")) if (((String) m).contains(t)) return true;
			return false;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static long score() throws Exception {
		return ((long[]) Emu.get("scoreCounters"))[0];
	}

	private static void launch() throws Exception {
		Emu.press(Emu.FIRE);
		// A 700 ms pull and release; the wait ends once the ball is above y 150.
		Thread.sleep(700);
		Emu.release(Emu.FIRE);
		Emu.waitFor("the launch", () -> { try { return ballY() < 150; } catch (Exception e) { return false; } }, 3000);
	}

	@Test
	public void playLoadsTheTableAndStartsAGameWithThreeBalls() throws Exception {
		toIntro();
		// The loading states 51, 52, 56 and 58 must be passed, and track 1 is noted even with
		// sound off.
		assertTrue("states passed " + seen, seen.containsAll(List.of(51, 52, 56, 58)));
		assertEquals(1, Emu.getInt("currentTrack"));
		Emu.tap(Emu.FIRE);
		Emu.waitState(63, 10000);
		Thread.sleep(300);
		assertEquals(0, score());
		// A new game starts with pool 3 at 5000000, two spare balls, and ball 0 at (122,184) in
		// the plunger lane.
		assertEquals(5000000L, ((long[]) Emu.get("scoreCounters"))[3]);
		assertEquals(2, Emu.getInt("cursorW"));
		assertEquals(122, ballX());
		assertEquals(184, ballY());
		// slot 1 of the save record: option byte, countdown, time, two bytes, then the pools from byte 241
		byte[] rec = Emu.record(false);
		assertEquals(464, rec.length);
		// Worked example: pool 3 is the fourth long, so it starts 3 × 8 = 24 bytes after 241, at
		// byte 265.
		assertEquals(5000000L, ByteBuffer.wrap(rec, 241 + 24, 8).getLong());
	}

	@Test
	public void plungerPullsAndLaunchesAndTheLaneViewScrolls() throws Exception {
		toTable();
		Emu.press(Emu.UP);
		Thread.sleep(500);
		Emu.release(Emu.UP);
		// Holding UP scrolls the lane view upward, so cameraY ends below 72.
		int up = Emu.getInt("cameraY");
		assertTrue("camera " + up, up < 72);
		Emu.press(Emu.FIRE);
		Thread.sleep(700);
		// While FIRE is held, the view returns to 74 and the pull reaches 700, but the ball does
		// not move until release.
		assertEquals(74, Emu.getInt("cameraY"));
		assertEquals(700, Emu.getInt("plungerPull"));
		assertTrue(Emu.getInt("launchSpeed") > 0);
		assertEquals(184, ballY());
		Emu.release(Emu.FIRE);
		Emu.waitFor("the ball to leave the lane", () -> { try { return ballY() < 120; } catch (Exception e) { return false; } }, 2000);
		assertEquals(0, Emu.getInt("plungerPull"));
	}

	@Test
	public void raisedFlipperKicksTheBallUp() throws Exception {
		toTable();
		launch();
		place(50, 186);
		Emu.press(Emu.LEFT);
		Thread.sleep(100);
		assertTrue(((int[]) Emu.get("actorTimers"))[0] > 0);
		int top = 999;
		// Thirty samples 30 ms apart keep the smallest y, which is the highest point the ball
		// reached.
		for (int i = 0; i < 30; i++, Thread.sleep(30)) top = Math.min(top, ballY());
		Emu.release(Emu.LEFT);
		assertTrue("highest " + top, top < 160);
		Thread.sleep(200);
		assertTrue(((int[]) Emu.get("actorTimers"))[0] <= 0);
		// After a RIGHT tap, holding DOWN raises both flippers.
		Emu.tap(Emu.RIGHT);
		Emu.press(Emu.DOWN);
		Thread.sleep(200);
		int[] t = (int[]) Emu.get("actorTimers");
		assertTrue(t[0] > 0 && t[1] > 0);
		// Held for over a second, the right flipper lets the upper catch take a slow ball to its point.
		Thread.sleep(1100);
		// Frames are skipped while the ball is placed, so no frame sees half of the new position.
		Emu.set("isBusy", true);
		Thread.sleep(100);
		place(63, 74);
		Emu.set("isBusy", false);
		Emu.waitFor("the catch", () -> { try { return ballX() == 90 && ballY() == 104; } catch (Exception e) { return false; } }, 1000);
		Emu.release(Emu.DOWN);
	}

	@Test
	public void theMapBlocksTheBallWhereTheTableHasItsWalls() throws Exception {
		toTable();
		Method blocked = Class.forName("GameScreen", true, Emu.loader()).getDeclaredMethod("isBlocked", int.class, int.class, int.class);
		blocked.setAccessible(true);
		// Row 86 has walls at x0-3 and x124-126 and is open between them and at x127; the map's first cell (0,0) is open.
		for (int x : new int[] {0, 3, 4, 5, 122, 123, 124, 126, 127}) assertEquals("x " + x, x < 4 || x >= 124 && x < 127, blocked.invoke(null, x, 86, 0));
		assertEquals(false, blocked.invoke(null, 0, 0, 0));
	}

	@Test
	public void aBumperHitScoresAndTheCameraFollows() throws Exception {
		toTable();
		launch();
		place(64, 66);
		// Once the ball rests on the bumper at (64,66), the score must rise and the camera must
		// follow it above 74.
		Emu.waitFor("a score", () -> { try { return score() > 0; } catch (Exception e) { return false; } }, 3000);
		assertTrue(Emu.getInt("cameraY") < 74);
	}

	@Test
	public void releasingLeftOrRightRotatesTheLaneLamps() throws Exception {
		toTable();
		launch();
		boolean[] lanes = (boolean[]) Emu.get("cleared");
		boolean[] holes = (boolean[]) Emu.get("holes");
		lanes[0] = true;
		holes[0] = true;
		// Releasing LEFT shifts each lamp row one place left with wraparound: [T,F,F] becomes
		// [F,F,T]. Releasing RIGHT shifts it back.
		Emu.tap(Emu.LEFT);
		assertArrayEquals(new boolean[] {false, false, true}, lanes);
		assertArrayEquals(new boolean[] {false, false, true}, holes);
		Emu.tap(Emu.RIGHT);
		assertArrayEquals(new boolean[] {true, false, false}, lanes);
	}

	@Test
	public void thirdNudgeTiltsUntilTheNextBall() throws Exception {
		toTable();
		launch();
		place(64, 120);
		// Keys '1', '3' and UP each count as a nudge. The third one tilts, which sets paused.
		Emu.tap('1');
		assertEquals(1, Emu.getInt("tickCount"));
		Emu.tap('3');
		assertEquals(2, Emu.getInt("tickCount"));
		Emu.tap(Emu.UP);
		assertEquals(3, Emu.getInt("tickCount"));
		assertEquals(true, Emu.get("paused"));
		// While tilted, a held flipper key does not raise the flipper.
		Emu.press(Emu.LEFT);
		Thread.sleep(200);
		assertTrue(((int[]) Emu.get("actorTimers"))[0] <= 0);
		Emu.release(Emu.LEFT);
		// Putting the ball in the plunger lane as the next ball clears the tilt.
		place(122, 184);
		Emu.waitFor("the tilt to clear", () -> { try { return Emu.get("paused").equals(false); } catch (Exception e) { return false; } }, 2000);
	}

	@Test
	public void ballSaverReturnsTheFirstDrainedBall() throws Exception {
		toTable();
		launch();
		// Point (58,200) lies below the flippers, so the ball drains there.
		place(58, 200);
		// After a launch, the drain shows text 194 and the spare count stays 2.
		Emu.waitFor("the saver text", () -> shows(194), 3000);
		assertEquals(2, Emu.getInt("cursorW"));
		assertEquals(1, Emu.getInt("actorCount"));
	}

	@Test
	public void drainedBallIsLostThenTheLastEndsTheGame() throws Exception {
		toTable();
		// With no launch, the drain shows text 195, the spare count drops to 1 and track 3 is
		// noted.
		place(58, 200);
		Emu.waitFor("the lost text and one spare ball", () -> shows(195) && num("cursorW") == 1, 3000);
		assertEquals(3, Emu.getInt("currentTrack"));
		Emu.waitFor("the next ball", () -> { try { return Emu.getInt("actorCount") == 1 && ballX() == 122 && ballY() == 184; } catch (Exception e) { return false; } }, 8000);
		// With no spare ball left, the next drain ends the game in one of states 98, 100, 68 or
		// 69.
		Emu.set("cursorW", 0);
		place(58, 200);
		Emu.waitFor("the end of game", () -> Emu.state() == 98 || Emu.state() == 100 || Emu.state() == 68 || Emu.state() == 69, 10000);
	}

	@Test
	public void fifteenthLoopGivesAnExtraBall() throws Exception {
		toTable();
		launch();
		// The right flipper is preset raised at 14 ticks, and the ball is placed at (7,38). The
		// extra ball brings the spares to 3 and queues texts 108 and 109.
		Emu.set("rightFlipperUp", true);
		Emu.set("rightFlipperTicks", 14);
		place(7, 38);
		Emu.waitFor("the extra ball", () -> num("cursorW") == 3, 3000);
		assertTrue(shows(108) && shows(109));
	}

	@Test
	public void pendingCutscenePlaysAndPlayResumes() throws Exception {
		toTable();
		// A pending script starts the cutscene state 102; when it ends, pendingScript is -1 again
		// and play is back in 63.
		Emu.set("pendingScript", 274);
		Emu.waitState(102, 2000);
		Emu.waitFor("the cutscene to end", () -> num("pendingScript") == -1 && Emu.state() == 63, 15000);
	}

	/** Opens the pause menu from play and moves its cursor down n rows. */
	private static void pause(int down) throws Exception {
		Emu.tap(Emu.LSK);
		Emu.waitState(86, 3000);
		// subState follows the cursor row, so it must equal the number of DOWN taps.
		for (int i = 0; i < down; i++) Emu.tap(Emu.DOWN);
		assertEquals(down, Emu.getInt("subState"));
	}

	@Test
	public void pauseMenuTogglesSoundCyclesTheTitleAndResumes() throws Exception {
		toTable();
		pause(1);
		Emu.tap(Emu.FIRE);
		assertEquals(true, Emu.get("soundEnabled"));
		// Row 1 turns sound on. The title then cycles until dx passes 74; UP back to row 0 and
		// FIRE resume.
		Emu.waitFor("the top score in the title", () -> num("dx") > 74, 8000);
		Emu.tap(Emu.UP);
		Emu.tap(Emu.FIRE);
		Emu.waitState(63, 3000);
	}

	@Test
	public void pauseRestartConfirmedGoesToGameOver() throws Exception {
		toTable();
		pause(2);
		Emu.tap(Emu.FIRE);
		// Every ending row asks for confirmation in state 26.
		Emu.waitState(26, 3000);
		Emu.tap(Emu.FIRE);
		Emu.waitFor("game over", () -> Emu.state() >= 65 && Emu.state() <= 75, 5000);
	}

	@Test
	public void pauseMainMenuConfirmedReturnsToTheMenu() throws Exception {
		toTable();
		pause(3);
		Emu.tap(Emu.FIRE);
		Emu.waitState(26, 3000);
		// RSK declines and returns to the pause menu. The cursor has to be moved down three rows
		// again before confirming with FIRE, which returns to the menu (14).
		Emu.tap(Emu.RSK);
		Emu.waitState(86, 3000);
		for (int i = 0; i < 3; i++) Emu.tap(Emu.DOWN);
		Emu.tap(Emu.FIRE);
		Emu.waitState(26, 3000);
		Emu.tap(Emu.FIRE);
		Emu.waitState(14, 8000);
	}

	@Test
	public void pauseExitConfirmedEndsTheMidlet() throws Exception {
		toTable();
		pause(4);
		Emu.tap(Emu.FIRE);
		Emu.waitState(26, 3000);
		Emu.tap(Emu.FIRE);
		Emu.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() == null || Emu.state() == -1, 8000);
	}

	@Test
	public void interruptionsAndStallsPauseThePlay() throws Exception {
		toTable();
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		Object screen = Display.getDisplay(m).getCurrent();
		// A hide/show cycle of the screen, or of the MIDlet's pauseApp and startApp, must open the
		// pause menu (86). FIRE resumes play.
		screen.getClass().getMethod("hideNotify").invoke(screen);
		screen.getClass().getMethod("showNotify").invoke(screen);
		Emu.waitState(86, 3000);
		Emu.tap(Emu.FIRE);
		Emu.waitState(63, 3000);
		// pauseApp and startApp are protected, so they are reached by reflection with
		// setAccessible.
		Method pauseApp = MIDlet.class.getDeclaredMethod("pauseApp"), startApp = MIDlet.class.getDeclaredMethod("startApp");
		pauseApp.setAccessible(true);
		startApp.setAccessible(true);
		pauseApp.invoke(m);
		Thread.sleep(300);
		startApp.invoke(m);
		Emu.waitState(86, 3000);
		Emu.tap(Emu.FIRE);
		Emu.waitState(63, 3000);
		// Holding frames off for 800 ms, a gap longer than the 600 ms after which the game pauses,
		// makes the loop open the pause menu by itself.
		Emu.set("isBusy", true);
		Thread.sleep(800);
		Emu.set("isBusy", false);
		Emu.waitState(86, 3000);
	}

	@Test
	public void cheatCodeTogglesAFreeMovingBall() throws Exception {
		toTable();
		// This key sequence turns on the free-moving ball: UP moves it up out of the lane, the
		// flippers stay down, and a single '#' turns it off again.
		for (int k : new int[] {'#', '7', '9', '0', '#'}) Emu.tap(k);
		assertEquals(true, Emu.get("ballSteered"));
		Emu.press(Emu.UP);
		Thread.sleep(300);
		Emu.release(Emu.UP);
		assertTrue("ball y " + ballY(), ballY() < 178);
		Emu.press(Emu.LEFT);
		Thread.sleep(200);
		assertTrue(((int[]) Emu.get("actorTimers"))[0] <= 0);
		Emu.release(Emu.LEFT);
		Emu.tap('#');
		assertEquals(false, Emu.get("ballSteered"));
	}
}
