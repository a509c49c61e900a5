/*
 * Walks the front end in the emulator from a fresh or kept record store, steering with taps and
 * checking GameScreen fields, loaded texts, images and the saved record after each step. Most
 * tests start from Emu.toMenu and reach a screen by counting DOWN taps from Play, so they depend
 * on the menu's order and on which entries are enabled. interrupt calls hide and show methods by
 * reflection, searching superclasses so inherited ones are found. It checks that the state holds
 * while hidden and switches to the rebuild state on show. Logo timing is measured in wall time
 * around the state changes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The front end: boot, sound question, splash, main menu and its screens, exit, interruptions. */
public class FrontEndTest {
	@After
	public void stop() throws Exception {
		Emu.stop();
	}

	@Test
	public void bootShowsLogosLoadsAndReadsTheSavedSettings() throws Exception {
		long start = System.currentTimeMillis();
		Emu.start(true);
		// Logo 2 is state 5, and images[20] is loaded by then.
		Emu.waitFor("logo 2", () -> Emu.state() == 5, 10000);
		long logo2 = System.currentTimeMillis();
		assertNotNull(images()[20]);
		Emu.waitFor("the notices", () -> Emu.state() >= 6, 10000);
		// Nothing cuts the logos short here: the first ran at least three seconds and the second
		// nearly as long.
		assertTrue(logo2 - start >= 3000);
		assertTrue(System.currentTimeMillis() - logo2 >= 2800);
		Emu.waitState(11, 15000);
		assertEquals("Welcome", Emu.text(139));
		assertEquals("Please wait", Emu.text(140));
		assertNotNull(Emu.get("sineTable"));
		assertNotNull(Emu.get("fontGlyphMaps"));
		// animPaks[8] and images 5 to 7 are ready by the sound question, state 11.
		assertNotNull(((Object[]) Emu.get("animPaks"))[8]);
		assertNotNull(images()[5]);
		assertNotNull(images()[6]);
		assertNotNull(images()[7]);
		assertEquals("/VIDEO_MENU.pak", Emu.get("currentPakName"));
		// A first run writes the defaults.
		assertArrayEquals(new long[] {1250000, 10000000, 35000000}, (long[]) Emu.get("highScores"));
		assertArrayEquals(new String[] {"AAA", "BBB", "CCC"}, (String[]) Emu.get("highScoreNames"));
		// 464 bytes is the full record; EndOfGameTest shows a shorter one being replaced by this
		// size.
		assertEquals(464, Emu.record(false).length);
		// The next run reads the saved answer before it asks again.
		Emu.tap(Emu.LSK);
		Emu.waitState(48, 5000);
		Emu.stop();
		// Kept stores: soundEnabled holds the saved answer before the question is answered again.
		Emu.start(false);
		Emu.waitFor("the sound question", Emu::shortLogos, 30000);
		assertTrue((Boolean) Emu.get("soundEnabled"));
	}

	@Test
	public void soundAnswerNoIsSavedAndSplashLeadsToTheMenu() throws Exception {
		Emu.start(true);
		Emu.waitFor("the sound question", Emu::shortLogos, 30000);
		assertEquals("Enable sound?", Emu.text(10));
		Emu.tap(Emu.RSK);
		Emu.waitState(48, 5000);
		assertFalse((Boolean) Emu.get("soundEnabled"));
		// Byte 1 of the record holds the sound answer: 0 for no, 1 for yes.
		assertEquals(0, Emu.record(false)[1]);
		assertNotNull(images()[21]);
		assertEquals(0, Emu.getInt("currentTrack"));
		assertEquals("Press 5", Emu.text(5));
		Emu.tap(Emu.FIRE);
		Emu.waitState(14, 5000);
		// The splash image, 21, is dropped once the menu opens.
		assertNull(images()[21]);
	}

	@Test
	public void mainMenuMovesOverTheEnabledEntriesAndSelects() throws Exception {
		Emu.toMenu(true, true);
		// Top, second and third entry of the window, then the selected entry: the menu opens on 0
		// with 3 and 5 below, so entries 1, 2, 4 and 6 are skipped.
		assertEquals(Arrays.asList(0, 3, 5, 0), menu());
		List<List<Integer>> seen = new ArrayList<>();
		for (int i = 0; i < 5; i++) {
			Emu.tap(Emu.DOWN);
			seen.add(menu());
		}
		// The window shifts only when the selection passes its third row, e.g. moving to 7 shows
		// 3, 5, 7; after 8 the selection wraps to 0.
		assertEquals(Arrays.asList(Arrays.asList(0, 3, 5, 3), Arrays.asList(0, 3, 5, 5), Arrays.asList(3, 5, 7, 7),
				Arrays.asList(5, 7, 8, 8), Arrays.asList(7, 8, 0, 0)), seen);
		Emu.tap(Emu.UP);
		Emu.tap(Emu.UP);
		// From 0, two UPs wrap over 8 to 7.
		assertEquals(7, Emu.getInt("levelIndex"));
		Emu.tap(Emu.UP);
		// One more UP is 5, Options, and LSK selects it like FIRE.
		Emu.tap(Emu.LSK);
		Emu.waitState(16, 2000);
	}

	@Test
	public void optionsToggleAndSaveTheSound() throws Exception {
		toOptions();
		// RIGHT turns sound off and saves at once; with sound off every audio player slot is null.
		Emu.tap(Emu.RIGHT);
		assertFalse((Boolean) Emu.get("soundEnabled"));
		assertEquals(0, Emu.record(false)[1]);
		for (Object player : (Object[]) Emu.get("audioPlayers")) assertNull(player);
		Emu.tap(Emu.LEFT);
		assertTrue((Boolean) Emu.get("soundEnabled"));
		assertEquals(1, Emu.record(false)[1]);
		// Turning sound back on starts track 12.
		assertEquals(12, Emu.getInt("currentTrack"));
		// FIRE toggles as well and stays in Options.
		Emu.tap(Emu.FIRE);
		assertFalse((Boolean) Emu.get("soundEnabled"));
		assertEquals(16, Emu.state());
		Emu.tap(Emu.RSK);
		Emu.waitState(14, 3000);
	}

	@Test
	public void highScoresShowTheDefaultsBestFirst() throws Exception {
		toOptions();
		Emu.tap(Emu.DOWN);
		Emu.tap(Emu.FIRE);
		Emu.waitState(18, 2000);
		Thread.sleep(300);
		assertEquals(18, Emu.state());
		// The rows run best first, so the last score drawn is the lowest one.
		assertEquals("1250000", Emu.get("currentText"));
		Emu.tap(Emu.RSK);
		Emu.waitState(16, 2000);
	}

	@Test
	public void helpFlipsItsTwoPages() throws Exception {
		toOptions();
		Emu.tap(Emu.UP);
		Emu.tap(Emu.FIRE);
		Emu.waitState(33, 2000);
		// levelIndex holds the help page, 0 or 1; FIRE flips it and wraps.
		assertEquals(0, Emu.getInt("levelIndex"));
		Emu.tap(Emu.FIRE);
		assertEquals(1, Emu.getInt("levelIndex"));
		Emu.tap(Emu.FIRE);
		assertEquals(0, Emu.getInt("levelIndex"));
		assertEquals(33, Emu.state());
		Emu.tap(Emu.RSK);
		Emu.waitState(16, 2000);
	}

	@Test
	public void aboutScrollsTheCreditsWithTheVersion() throws Exception {
		Emu.toMenu(true, true);
		// Three DOWNs from Play reach About, state 21.
		for (int i = 0; i < 3; i++) Emu.tap(Emu.DOWN);
		Emu.tap(Emu.FIRE);
		Emu.waitState(21, 2000);
		assertEquals("Version ", Emu.text(3));
		Properties jad = new Properties();
		try (FileInputStream in = new FileInputStream("src/main/jad/GloftKKPB.jad")) {
			jad.load(in);
		}
		// The MIDlet reads its version from the JAD the emulator was started with, the same file
		// read here.
		assertEquals(jad.getProperty("MIDlet-Version"), ((MIDlet) Emu.get("GloftKKPB.app")).getAppProperty("MIDlet-Version"));
		int scroll = Emu.getInt("delayCounter");
		Thread.sleep(600);
		// delayCounter falls while the credits scroll.
		assertTrue(Emu.getInt("delayCounter") < scroll);
		Emu.tap(Emu.RSK);
		Emu.waitState(14, 3000);
		// Back at the menu, strings[19] is the Play label.
		assertEquals("Play", Emu.text(19));
	}

	@Test
	public void moreGamesRecordsTheVisitAndDropsTheBadge() throws Exception {
		Emu.toMenu(true, true);
		Thread.sleep(300);
		// A fresh store has no visit, so the menu keeps the new badge image.
		assertFalse((Boolean) Emu.get("igpEntered"));
		assertNotNull(Emu.get("newLogoImage"));
		Emu.tap(Emu.DOWN);
		Emu.tap(Emu.FIRE);
		Emu.waitState(45, 2000);
		// Entering sets byte 0 of record 1 in the IGP store to 1.
		assertEquals(1, Emu.record(true)[0]);
		// the way back rebuilds the menu through state 13
		Emu.press(Emu.RSK);
		Emu.waitState(13, 3000);
		// Released only after 13 is seen, then the menu settles at 14.
		Emu.release(Emu.RSK);
		Emu.waitState(14, 3000);
		assertTrue((Boolean) Emu.get("igpEntered"));
	}

	@Test
	public void exitAsksAndEndsTheMidletOnYes() throws Exception {
		Emu.toMenu(true, true);
		for (int i = 0; i < 4; i++) Emu.tap(Emu.DOWN);
		Emu.tap(Emu.FIRE);
		Emu.waitState(26, 2000);
		assertEquals("Exit game?", Emu.text(7));
		Emu.tap(Emu.RSK);
		Emu.waitState(14, 3000);
		// A new best score shows that yes saves the records.
		((long[]) Emu.get("highScores"))[2] = 36000000;
		Object midlet = Emu.get("GloftKKPB.app");
		// RSK went back with Exit still selected, so FIRE asks again without any DOWN.
		Emu.tap(Emu.FIRE);
		Emu.waitState(26, 2000);
		Emu.tap(Emu.FIRE);
		// The bridge's current MIDlet changes once this one is destroyed.
		Emu.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
		// highScores[2] sits at 2 + 2 * 8 = 18 as a big-endian long, ByteBuffer's default order.
		assertEquals(36000000, ByteBuffer.wrap(Emu.record(false), 18, 8).getLong());
	}

	@Test
	public void interruptionsRebuildTheScreenInUse() throws Exception {
		Emu.toMenu(true, true);
		Object midlet = Emu.get("GloftKKPB.app");
		// screen is private in the MIDlet; the canvas is taken from it so its own hide and show
		// can be called.
		Field screen = midlet.getClass().getDeclaredField("screen");
		screen.setAccessible(true);
		Object canvas = screen.get(midlet);
		// The menu through the MIDlet, then options, high scores and help through the canvas.
		interrupt(midlet, "pauseApp", "startApp", 14, 13);
		Emu.waitState(14, 3000);
		Emu.tap(Emu.DOWN);
		Emu.tap(Emu.DOWN);
		Emu.tap(Emu.FIRE);
		Emu.waitState(16, 2000);
		// Each screen rebuilds through the state one below it: 16 from 15, 18 from 17, 33 from 32
		// and 21 from 20.
		interrupt(canvas, "hideNotify", "showNotify", 16, 15);
		Emu.waitState(16, 2000);
		Emu.tap(Emu.DOWN);
		Emu.tap(Emu.FIRE);
		Emu.waitState(18, 2000);
		interrupt(canvas, "hideNotify", "showNotify", 18, 17);
		Emu.waitState(18, 2000);
		Emu.tap(Emu.RSK);
		Emu.waitState(16, 2000);
		Emu.tap(Emu.UP);
		Emu.tap(Emu.FIRE);
		Emu.waitState(33, 2000);
		interrupt(canvas, "hideNotify", "showNotify", 33, 32);
		Emu.waitState(33, 2000);
		Emu.tap(Emu.RSK);
		Emu.waitState(16, 2000);
		Emu.tap(Emu.RSK);
		Emu.waitState(14, 3000);
		// The menu keeps its place on Options; About is the next entry.
		Emu.tap(Emu.DOWN);
		Emu.tap(Emu.FIRE);
		Emu.waitState(21, 2000);
		interrupt(canvas, "hideNotify", "showNotify", 21, 20);
		Emu.waitState(21, 2000);
		assertEquals("Version ", Emu.text(3));
	}

	/** Hides the screen, checks that it stays put, shows it and checks the state it is rebuilt from. */
	private static void interrupt(Object target, String hide, String show, int state, int rebuilt) throws Exception {
		// Hidden for 300 ms the state must not move; it is checked right after show, so show
		// itself sets the rebuild state.
		call(target, hide);
		Thread.sleep(300);
		assertEquals(state, Emu.state());
		call(target, show);
		assertEquals(rebuilt, Emu.state());
	}

	private static void call(Object target, String name) throws Exception {
		// Walks up from the runtime class, since the method may be declared on a superclass; the
		// first declaration found is called.
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Method m = c.getDeclaredMethod(name);
				m.setAccessible(true);
				m.invoke(target);
				return;
			} catch (NoSuchMethodException e) {
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** The menu window's three entries and the selected entry. */
	private static List<Integer> menu() throws Exception {
		// Entries are menu indices, as levelIndex is while the menu is up.
		return Arrays.asList(Emu.getInt("menuTopEntry"), Emu.getInt("menuSecondEntry"), Emu.getInt("menuThirdEntry"), Emu.getInt("levelIndex"));
	}

	private static void toOptions() throws Exception {
		Emu.toMenu(true, true);
		Emu.tap(Emu.DOWN);
		Emu.tap(Emu.DOWN);
		Emu.tap(Emu.FIRE);
		Emu.waitState(16, 2000);
	}

	private static Object[] images() throws Exception {
		return (Object[]) Emu.get("images");
	}
}
