import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import org.junit.After;
import org.junit.Test;

/**
 * Table modes and events (J7, J8, event scripts): each test starts a new game, puts a map value's
 * rule through the game's own processAction between two frames, and checks what the mode does.
 */
public class TableModesTest {
	@After
	public void stop() throws Exception {
		Emu.stop();
	}

	@Test
	public void eventScriptRunsInTheTitleBarAndEndsAtOnceWhenAnotherStarts() throws Throwable {
		play();
		lightAllLanes();
		assertEquals(12, phase());
		assertEquals(10, args()[0]);
		Emu.waitFor("event 10 to reach step 1", () -> args()[1] == 1, 3000);
		assertTrue(shown().contains(text(38) + "\n" + text(42) + " " + text(40)));
		hit(41);
		assertEquals(0, phase());
		assertTrue(((boolean[]) Emu.get("unlocked"))[0]);
	}

	@Test
	public void laneComboPaysUnlocksFlag0AndThenRaisesTheCombo() throws Throwable {
		play();
		long before = score();
		lightAllLanes();
		assertEquals(before + 3 * 50000 + 500000, score());
		Emu.waitFor("event 10 to end", () -> phase() != 12, 10000);
		assertTrue(((boolean[]) Emu.get("unlocked"))[0]);
		assertEquals(1, lamp(33));
		lightAllLanes();
		assertEquals(2, Emu.getInt("comboLevel"));
		assertEquals(1, lamp(58));
		assertTrue(shown().contains("@_" + text(168) + "\n" + text(169) + 2));
	}

	@Test
	public void chimesModeClearsThreeChimesAndEndsWithEvent4() throws Throwable {
		play();
		for (int i = 0; i < 9; i++) hit(61);
		assertEquals("[" + text(50) + ", " + text(55) + "]", shown());
		hit(61);
		assertEquals(1, Emu.getInt("flags") & 1);
		Emu.waitFor("the 60 s countdown", () -> phase() == 22, 3000);
		long before = score();
		hit(36);
		hit(37);
		hit(54);
		hit(55);
		hit(44);
		hit(64);
		assertTrue(score() >= before + 3000000);
		Emu.waitFor("event 4", () -> args()[0] == 4 && phase() == 12, 5000);
		assertEquals(0, Emu.getInt("flags") & 1);
		Emu.waitFor("unlock flag 1", () -> ((boolean[]) get("unlocked"))[1], 10000);
		assertEquals(1, lamp(34));
	}

	@Test
	public void enemiesMultiballRunsFromIntroToEvent5() throws Throwable {
		play();
		hit(27);
		assertEquals(0, args()[0]);
		Thread.sleep(500);
		Emu.tap(Emu.FIRE);
		Emu.waitFor("enemies mode", () -> (getInt("flags") & 4) != 0, 10000);
		Emu.waitFor("the relaunched ball and a roaming target", () -> getInt("actorCount") == 2, 5000);
		long pool = ((long[]) Emu.get("coinValues"))[1];
		int[] x = (int[]) Emu.get("posX"), y = (int[]) Emu.get("posY");
		Emu.waitFor("a hit on the target", () -> {
			x[1] = x[0];
			y[1] = y[0];
			return getInt("hits") == 1;
		}, 3000);
		assertTrue(((long[]) Emu.get("coinValues"))[1] >= pool + 50000);
		Emu.set("hits", 4);
		hit(27);
		assertTrue((Boolean) Emu.get("completed"));
		Emu.waitFor("event 5", () -> args()[0] == 5 && phase() == 12, 15000);
		long before = score();
		Emu.waitFor("event 5 to pay pool 1 and end the mode", () -> (getInt("flags") & 4) == 0, 15000);
		assertTrue(((boolean[]) Emu.get("unlocked"))[4]);
		assertTrue(score() > before);
		assertEquals(0, ((long[]) Emu.get("coinValues"))[1]);
	}

	@Test
	public void loopsBumpersAndKickbacksPay() throws Throwable {
		play();
		long before = score();
		for (int i = 0; i < 10; i++) {
			hit(29);
			hit(42);
		}
		assertEquals(before + 50000 * 55, score());
		assertEquals(1, Emu.getInt("endCounter"));
		int balls = Emu.getInt("cursorW");
		before = score();
		for (int i = 0; i < 15; i++) {
			hit(46);
			hit(51);
		}
		assertEquals(before + 50000 * 120 + 10000000, score());
		assertEquals(balls + 1, Emu.getInt("cursorW"));
		before = score();
		for (int i = 0; i < 3; i++) hit(75);
		assertEquals(before + 3 * 2250, score());
		assertTrue((Boolean) Emu.get("isMultiball"));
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
		Emu.tap(Emu.LSK);
		Emu.waitState(86, 5000);
		Emu.tap(Emu.FIRE);
		Emu.waitState(83, 5000);
		Emu.set("selectedSlot", 1);
		long before = score();
		Emu.tap(Emu.FIRE);
		Emu.waitState(63, 10000);
		assertEquals(before + 750000, score());
		assertTrue(!((boolean[]) Emu.get("chosenFlags"))[1]);
	}

	/** Boots a fresh game to table play (state 63). */
	private static void play() throws Exception {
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

	/** Runs the table rule of map value a for ball 0, as a hit queued by the ball would. */
	private static void hit(int a) throws Throwable {
		call("processAction", a, 0, true);
	}

	/** Calls a GameScreen method between two frames (the loop skips frames while isBusy). */
	private static Object call(String name, Object... args) throws Throwable {
		for (Method m : Class.forName("GameScreen", true, Emu.loader()).getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				MethodHandle h = MethodHandles.privateLookupIn(m.getDeclaringClass(), MethodHandles.lookup()).unreflect(m);
				Emu.set("isBusy", true);
				try {
					Thread.sleep(100);
					return h.invokeWithArguments(args);
				} finally {
					Emu.set("isBusy", false);
					// a gap of over 600 ms between frames would pause the game
					Thread.sleep(150);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Lights the three top lanes from dark. */
	private static void lightAllLanes() throws Throwable {
		hit(38);
		hit(39);
		hit(40);
	}

	/** The texts the game has queued, as the message queue lists them. */
	private static String shown() {
		return String.valueOf(get("activeBalls"));
	}

	private static int[] args() {
		return (int[]) get("actionArgs");
	}

	private static int lamp(int n) throws Exception {
		return ((byte[]) Emu.get("flagBytes"))[n];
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

	private static long score() throws Exception {
		return ((long[]) Emu.get("coinValues"))[0];
	}

	private static int phase() {
		return getInt("currentPhase");
	}

	/** Text n of the play text pack. */
	private static String text(int n) throws Exception {
		return new String(((byte[][]) Emu.get("strings"))[n]);
	}
}
