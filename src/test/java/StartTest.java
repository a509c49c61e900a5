/*
 * Boots the game, checks that it runs under a class loader other than the system one, and waits
 * for its loop's first two state changes; each test stops the emulator afterwards.
 */
import static org.junit.Assert.assertNotSame;

import org.junit.After;
import org.junit.Test;

public class StartTest {
	@After
	public void stop() throws Exception {
		Emu.stop();
	}

	@Test
	public void gameLoopLeavesItsFirstState() throws Exception {
		Emu.start(true);
		assertNotSame(ClassLoader.getSystemClassLoader(), Emu.loader());
		// The loop leaves its first state 2 and, once the first logo is read from the packs, moves on to 3.
		Emu.waitFor("the loop to leave state 2", () -> Emu.state() != 2, 10000);
		Emu.waitState(3, 10000);
	}
}
