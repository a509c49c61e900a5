/*
 * Forces the end of a game by writing GameScreen fields and then waits through the states the game
 * passes. drainLastBall leaves cursorW, which balls() reads, at 0 and moves ball 0 onto the drain.
 * Fields set before the drain pick the branch: endCounter for the continue offer, dx and dy for
 * the last-chance draw, and scoreCounters[0] with lastChanceUsed for a high-score entry. Results
 * are checked in fields and in record 1 of the game store, read big-endian by readLong at fixed
 * offsets, with the saved game slot at 226.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Test;

/** The end of a game: continue, last chance, game over, high-score entry, and the saved records. */
public class EndOfGameTest {
	/**
	 * Ascending: index 2 holds the best score.
	 */
	private static final long[] DEFAULTS = {1250000, 10000000, 35000000};

	@After
	public void stop() throws Exception {
		Emu.stop();
	}

	@Test
	public void continueSpendsACreditForANewBallAndTimesOutToTheLastChance() throws Exception {
		toTable(true);
		// endCounter 2 makes the drain offer a continue, state 104, instead of the last-chance
		// draw; taking it leaves endCounter at 1.
		Emu.set("endCounter", (byte) 2);
		drainLastBall();
		Emu.waitState(104, 8000);
		assertTrue(Emu.getInt("countdownValue") > 7000 && Emu.getInt("countdownValue") <= 9000);
		Emu.tap(Emu.FIRE);
		Emu.waitState(63, 2000);
		assertEquals(1, Emu.getInt("endCounter"));
		assertBallInLane();
		// The continue gives one ball: its drain ends the game again.
		drain();
		Emu.waitState(104, 8000);
		// No key this time: the offer times out through 98 to 68, and endCounter is not spent
		// again.
		Emu.waitState(98, 20000);
		Emu.waitState(68, 2000);
		assertEquals(1, Emu.getInt("endCounter"));
	}

	@Test
	public void lastChanceMatchGivesOneMoreBallOnceAGame() throws Exception {
		toTable(true);
		drainLastBall();
		Emu.waitState(69, 8000);
		assertEquals("Last chance!", Emu.text(71));
		// A second with no key shows the draw does not stop on its own: scriptStage stays below 2.
		Thread.sleep(1000);
		assertTrue("the draw runs until a press", Emu.state() == 69 && stage() < 2);
		// Making dy equal dx before the press wins the draw.
		Emu.set("dy", Emu.getInt("dx"));
		Emu.tap(Emu.FIRE);
		Emu.waitState(63, 5000);
		assertTrue(messages().contains("Extra ball!"));
		assertBallInLane();
		// A few frames in the lane, as in play, before the ball reaches the drain.
		Thread.sleep(300);
		drain();
		// 100 and 65 end this game; 75 is the score screen, and FIRE leaves it for the next game's
		// intro, 59.
		Emu.waitState(100, 8000);
		Emu.waitState(65, 2000);
		// The next game offers it again.
		Emu.waitState(75, 2000);
		Emu.tap(Emu.FIRE);
		Emu.waitFor("the table intro", () -> Emu.state() == 59, 3000);
		Thread.sleep(300);
		Emu.tap(Emu.FIRE);
		Emu.waitState(63, 10000);
		Thread.sleep(300);
		drainLastBall();
		Emu.waitState(68, 8000);
	}

	@Test
	public void missedLastChanceEndsTheGameWithTheFinalScoreAndNoEntry() throws Exception {
		toTable(true);
		((long[]) Emu.get("scoreCounters"))[0] = 1000000;
		drainLastBall();
		Emu.waitState(69, 8000);
		// For any dx from 0 to 9 this differs from dx, e.g. 9 gives 0, so the draw is lost.
		Emu.set("dy", (Emu.getInt("dx") + 1) % 10);
		Emu.tap(Emu.FIRE);
		Emu.waitState(75, 5000);
		Thread.sleep(300);
		assertEquals(2, Emu.getInt("currentTrack"));
		assertTrue(messages().contains("[_Game over"));
		assertEquals(1000000, ((Number) Emu.get("bestScore")).longValue());
		// The slot at 226 keeps the final score at offset 15 even though no entry was made.
		assertEquals(1000000, readLong(Emu.record(false), 226 + 15));
		assertEquals("Score", Emu.text(75));
		assertEquals("Best", Emu.text(74));
		// LSK is pressed only once the screen reaches stage 6, where the top score shows.
		Emu.waitFor("the top score", () -> stage() >= 6, 5000);
		Emu.tap(Emu.LSK);
		Emu.waitFor("the table intro", () -> Emu.state() == 58 || Emu.state() == 59, 3000);
		// A score below the lowest entry leaves the table unchanged.
		assertArrayEquals(DEFAULTS, (long[]) Emu.get("highScores"));
	}

	@Test
	public void highScoreEntryIsSavedShownAndKept() throws Exception {
		toTable(true);
		((long[]) Emu.get("scoreCounters"))[0] = 20000000;
		// With the last chance already used, the drain goes straight to the score screen, 75, with
		// no draw.
		Emu.set("lastChanceUsed", true);
		drainLastBall();
		Emu.waitState(75, 8000);
		Emu.tap(Emu.FIRE);
		Emu.waitState(78, 2000);
		// 20000000 lies between 10000000 and 35000000, so it ranks second.
		assertEquals("2nd:", Emu.get("rankText"));
		// First character: Z, space, 0, space, Z.
		for (int key : new int[] {Emu.LEFT, Emu.RIGHT, Emu.RIGHT, Emu.LEFT, Emu.LEFT, Emu.FIRE}) Emu.tap(key);
		// Second: A, 9; the third is left at A, then the right soft key goes back and 9 becomes A.
		for (int key : new int[] {Emu.RIGHT, Emu.LEFT, Emu.FIRE, Emu.RIGHT, Emu.RSK, Emu.RIGHT, Emu.FIRE}) Emu.tap(key);
		assertEquals(78, Emu.state());
		assertEquals("ZAA", new String((byte[]) Emu.get("nameChars")));
		Emu.tap(Emu.FIRE);
		Emu.waitState(79, 1000);
		long[] scores = {10000000, 20000000, 35000000};
		// The lowest, 1250000 by AAA, drops out, and the new entry sits in the middle in ascending
		// order.
		assertArrayEquals(scores, (long[]) Emu.get("highScores"));
		assertArrayEquals(new String[] {"BBB", "ZAA", "CCC"}, (String[]) Emu.get("highScoreNames"));
		byte[] r = Emu.record(false);
		// Three big-endian longs from offset 2, e.g. the best at 2 + 16 = 18, the offset
		// FrontEndTest reads with ByteBuffer.
		for (int i = 0; i < 3; i++) assertEquals(scores[i], readLong(r, 2 + i * 8));
		// Names start at 208, one byte per character and three per name, in the same order as the
		// scores.
		assertEquals("BBBZAACCC", new String(r, 208, 9, "ISO-8859-1"));
		Emu.waitFor("the table intro", () -> Emu.state() == 58 || Emu.state() == 59, 4000);
		// A restart keeps the stores, so the high-score screen shows what was read back from the
		// record.
		Emu.stop();
		Emu.toMenu(false, false);
		// Two DOWNs reach Options, 16, where one more DOWN is High scores, 18.
		Emu.tap(Emu.DOWN);
		Emu.tap(Emu.DOWN);
		Emu.tap(Emu.FIRE);
		Emu.waitState(16, 2000);
		Emu.tap(Emu.DOWN);
		Emu.tap(Emu.FIRE);
		Emu.waitState(18, 2000);
		Thread.sleep(300);
		assertArrayEquals(scores, (long[]) Emu.get("highScores"));
		assertArrayEquals(new String[] {"BBB", "ZAA", "CCC"}, (String[]) Emu.get("highScoreNames"));
		// The rows run best first, so the last score drawn is the lowest.
		assertEquals("10000000", Emu.get("currentText"));
	}

	@Test
	public void gameSlotIsSavedAtABallChangeReadBackAndClearedAtANewGame() throws Exception {
		toTable(true);
		((long[]) Emu.get("scoreCounters"))[0] = 1234567;
		// Values away from their defaults, so each saved byte can be matched in the record.
		Emu.set("endCounter", (byte) 3);
		Emu.set("optionBits", (byte) 4);
		Emu.set("comboLevel", (byte) 2);
		((boolean[]) Emu.get("holes"))[1] = true;
		((boolean[]) Emu.get("unlocked"))[7] = true;
		Emu.set("countdown", 300);
		Emu.set("attemptCount", 200);
		Emu.set("bumperHits", 130);
		drain();
		Emu.waitFor("the next ball", () -> balls() == 1, 5000);
		byte[] r = Emu.record(false);
		// Offsets within the slot: 0 optionBits, 13 endCounter, 15 the score as a long, 72
		// comboLevel, 90 + i holes and 96 + i unlocked.
		int slot = 226;
		assertEquals(4, r[slot]);
		assertEquals(3, r[slot + 13]);
		assertEquals(1234567, readLong(r, slot + 15));
		assertEquals(2, r[slot + 72]);
		assertEquals(1, r[slot + 90 + 1]);
		assertEquals(1, r[slot + 96 + 7]);
		// The ball change clears the level and reads the slot back.
		assertEquals(1234567, ((long[]) Emu.get("scoreCounters"))[0]);
		assertEquals(4, Emu.getInt("optionBits"));
		// the title bar's flash counts countdown down by a frame or two after the read
		assertEquals(300, Emu.getInt("countdown"), 5);
		assertEquals(200, Emu.getInt("attemptCount"));
		assertEquals(130, Emu.getInt("bumperHits"));
		Emu.stop();
		// A new game on the kept store clears the slot: score, endCounter and the hole flags read
		// 0.
		toTable(false);
		r = Emu.record(false);
		assertEquals(0, readLong(r, slot + 15));
		assertEquals(0, r[slot + 13]);
		assertEquals(0, r[slot + 90 + 1]);
	}

	@Test
	public void aShortSettingsRecordIsReplacedByTheDefaults() throws Exception {
		Emu.start(true);
		Emu.waitFor("the sound question", Emu::shortLogos, 30000);
		Emu.stop();
		byte[] shortRecord = new byte[100];
		shortRecord[0] = 5;
		shortRecord[9] = 1;
		RecordStore rs = RecordStore.openRecordStore(Emu.storeName(false), false);
		rs.setRecord(1, shortRecord, 0, shortRecord.length);
		rs.closeRecordStore();
		Emu.start(false);
		Emu.waitFor("the sound question", Emu::shortLogos, 30000);
		byte[] r = Emu.record(false);
		assertEquals(464, r.length);
		assertEquals(99, r[0]);
		assertEquals(99, Emu.getInt("savedLevel"));
		assertArrayEquals(DEFAULTS, (long[]) Emu.get("highScores"));
		assertArrayEquals(new String[] {"AAA", "BBB", "CCC"}, (String[]) Emu.get("highScoreNames"));
	}

	/** Starts a game and waits until the ball lies in the plunger lane. */
	private static void toTable(boolean fresh) throws Exception {
		// Sound off; FIRE on Play waits for the intro, 59, and another FIRE starts play, 63. The
		// pauses let each screen settle before the next key or field write.
		Emu.toMenu(fresh, false);
		Emu.tap(Emu.FIRE);
		Emu.waitState(59, 30000);
		Thread.sleep(300);
		Emu.tap(Emu.FIRE);
		Emu.waitState(63, 10000);
		Thread.sleep(500);
	}

	/** Puts ball 0 on the drain at the foot of the table; the game's own hit code takes it from there. */
	private static void drain() throws Exception {
		((int[]) Emu.get("posX"))[0] = 58 << 6;
		((int[]) Emu.get("posY"))[0] = 206 << 6;
	}

	private static void drainLastBall() throws Exception {
		// Leaves no ball to come, so this drain ends the game instead of serving another ball.
		Emu.set("cursorW", 0);
		drain();
	}

	private static int balls() {
		try {
			return Emu.getInt("cursorW");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static int stage() {
		try {
			return Emu.getInt("scriptStage");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void assertBallInLane() throws Exception {
		// Shifted down to pixels; the lane box is x 119 to 126 and y 179 to 188.
		int x = ((int[]) Emu.get("posX"))[0] >> 6, y = ((int[]) Emu.get("posY"))[0] >> 6;
		assertTrue("ball at " + x + "," + y, x >= 119 && x <= 126 && y >= 179 && y <= 188);
		assertEquals(0, balls());
		assertFalse(Emu.getInt("mode") == 14);
	}

	private static Vector<?> messages() {
		try {
			return (Vector<?>) Emu.get("queuedMessages");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static long readLong(byte[] b, int pos) {
		long v = 0;
		// Big-endian: the first byte is the highest; & 255 keeps bytes above 127 from
		// sign-extending.
		for (int i = 0; i < 8; i++) v = v << 8 | (b[pos + i] & 255);
		return v;
	}
}
