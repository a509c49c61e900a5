/*
 * Drives the game from the test JVM. start launches the emulator, polls until the bridge reports
 * the game MIDlet and keeps it; every later get, set or loader call reaches fields by reflection
 * through that MIDlet's class loader, so start must come first. Keys go to the device's input
 * method as presses of the button whose key code matches. waitFor polls a condition every 20 ms
 * and the state helpers build on it; toMenu chains start, logo cutting and two taps to reach state
 * 14. Record stores are read directly through the RMS API.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs GloftKKPB in MicroEmulator's headless emulator inside the test JVM, on a 128x160 device
 * and through the emulator's own MIDlet class loader, as the README's start does; reaches the
 * game's static fields through that loader. Record stores are files under target/emu-home (the
 * emulator keeps them in user.home/.microemulator), so a restart keeps them. Call stop() after
 * each test.
 */
public final class Emu {
	/** Key codes the emulated device sends; the keypad sends '0'..'9', '*' and '#'. */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
	private static final File HOME = new File("target/emu-home").getAbsoluteFile();
	private static MIDlet midlet;

	private Emu() {
	}

	/** Starts the MIDlet; fresh first deletes the record stores, otherwise they are kept. */
	public static void start(boolean fresh) throws Exception {
		// Set before Headless.main so the emulator's store folder lies under HOME; the fresh
		// delete clears the same folder.
		System.setProperty("user.home", HOME.getPath());
		if (fresh) delete(new File(HOME, ".microemulator"));
		Headless.main(new String[] {"--rms", "file", "--resizableDevice", "128", "160", "--propertiesjad", "src/main/jad/GloftKKPB.jad", "GloftKKPB"});
		// midlet is only set once the bridge reports a GloftKKPB instance, within ten seconds.
		waitFor("the MIDlet to start", () -> isGame(MIDletBridge.getCurrentMIDlet()), 10000);
		midlet = MIDletBridge.getCurrentMIDlet();
	}

	/** Ends the game loop (gameState -1) and waits until the MIDlet is destroyed. */
	public static void stop() throws Exception {
		// Nothing to stop if start never ran or stop already did.
		if (midlet == null) return;
		long end = System.currentTimeMillis() + 10000;
		// The write repeats every 50 ms until the current MIDlet is no longer GloftKKPB or ten
		// seconds pass; running out of time does not fail.
		do {
			set("gameState", -1);
			Thread.sleep(50);
		} while (isGame(MIDletBridge.getCurrentMIDlet()) && System.currentTimeMillis() < end);
		// Cleared so a second stop, such as the @After after a test's own stop, returns at once.
		midlet = null;
	}

	/** The class loader that loaded the MIDlet and GameScreen. */
	public static ClassLoader loader() {
		// Needs start first: midlet is null before it and after stop.
		return midlet.getClass().getClassLoader();
	}

	/** A static field of GameScreen, or of another game class given as "Class.field". */
	public static Object get(String field) throws Exception {
		return field(field).get(null);
	}

	public static int getInt(String field) throws Exception {
		// Goes through Number, so byte, short, int and long fields all work; a long is cut to int.
		return ((Number) get(field)).intValue();
	}

	public static void set(String field, Object value) throws Exception {
		// Field.set unwraps and may widen but never narrows, so a byte field needs a Byte, which
		// is why callers cast with (byte).
		field(field).set(null, value);
	}

	/** Presses a key on the emulated keypad, as a click on the device's button does. */
	public static void press(int code) {
		((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonPressed(button(code), '\0');
	}

	public static void release(int code) {
		((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonReleased(button(code), '\0');
	}

	/** Holds a key for about three frames, releases it and leaves the game three frames. */
	public static void tap(int code) throws Exception {
		press(code);
		Thread.sleep(200);
		release(code);
		Thread.sleep(200);
	}

	/** Waits until the condition holds; fails naming what after timeoutMs. */
	public static void waitFor(String what, BooleanSupplier condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			// Checked only after a false condition, so a condition that holds at the deadline
			// still passes.
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/** Waits until GameScreen.gameState is state; fails with the state it has. */
	public static void waitState(int state, long timeoutMs) throws Exception {
		try {
			waitFor("gameState " + state, () -> state() == state, timeoutMs);
		} catch (AssertionError e) {
			// State is read again for the message, so it may differ from the value seen at the
			// timeout.
			throw new AssertionError(e.getMessage() + ", it is " + state());
		}
	}

	/** GameScreen.gameState, for conditions. */
	public static int state() {
		try {
			return getInt("gameState");
		} catch (Exception e) {
			// Wrapped unchecked so it can serve inside a BooleanSupplier.
			throw new IllegalStateException(e);
		}
	}

	/** Boots with the logos cut short, answers the sound question (FIRE yes, RSK no) and leaves the splash for the menu. */
	public static void toMenu(boolean fresh, boolean sound) throws Exception {
		start(fresh);
		// shortLogos zeroes attractTime on each 20 ms poll while a logo is up, so the logos end
		// early.
		waitFor("the sound question", Emu::shortLogos, 30000);
		tap(sound ? FIRE : RSK);
		// 48 is the splash reached after the answer; FIRE then leaves it for the menu, 14.
		waitState(48, 5000);
		tap(FIRE);
		waitState(14, 5000);
	}

	/** strings[i] of the text bank the game has loaded. */
	public static String text(int i) throws Exception {
		return new String(((byte[][]) get("strings"))[i]);
	}

	/** The game's record store, or the IGP store (the one whose name ends in "_IGP"). */
	public static String storeName(boolean igp) throws Exception {
		for (String name : RecordStore.listRecordStores()) {
			// The first matching name wins; with igp false, any store not ending in _IGP is taken.
			if (name.endsWith("_IGP") == igp) return name;
		}
		throw new AssertionError("no record store");
	}

	/** Record 1 of that store. */
	public static byte[] record(boolean igp) throws Exception {
		// false means a missing store throws instead of being created.
		RecordStore rs = RecordStore.openRecordStore(storeName(igp), false);
		try {
			return rs.getRecord(1);
		} finally {
			// Closed in finally, so a failed read still releases the store.
			rs.closeRecordStore();
		}
	}

	/** Cuts the two logos short; true once the sound question is up. */
	static boolean shortLogos() {
		int s = state();
		try {
			if (s == 2 || s == 5) set("attractTime", 0L);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return s == 11;
	}

	private static boolean isGame(MIDlet m) {
		// Compared by name, since the class comes from the emulator's MIDlet loader.
		return m != null && m.getClass().getName().equals("GloftKKPB");
	}

	private static Field field(String name) throws Exception {
		int dot = name.indexOf('.');
		// With no dot, dot + 1 is 0 and the whole name is the field; "GloftKKPB.app" gives owner
		// GloftKKPB and field app.
		String owner = dot < 0 ? "GameScreen" : name.substring(0, dot);
		// Initialises the class in the game's loader; getDeclaredField finds private fields but
		// not inherited ones.
		Field f = Class.forName(owner, true, loader()).getDeclaredField(name.substring(dot + 1));
		f.setAccessible(true);
		return f;
	}

	private static J2SEButton button(int code) {
		for (Object b : DeviceFactory.getDevice().getButtons()) {
			// Looks up the button by the key code the device reports for it; a code with no button
			// throws.
			if (((J2SEButton) b).getKeyCode() == code) return (J2SEButton) b;
		}
		throw new IllegalArgumentException("no device key " + code);
	}

	private static void delete(File f) {
		File[] list = f.listFiles();
		// Depth first: children go before their folder, because File.delete removes only empty
		// folders.
		if (list != null) for (File c : list) delete(c);
		f.delete();
	}
}
