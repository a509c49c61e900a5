/**
 * One bank of animation: the frames and sequences of one ANIM.pak entry. The entry holds a u16
 * frame count, then six s16 per frame (x, y, width and height of its rectangle in the sheet image,
 * then the offset of its top-left corner from the draw point), then a u16 sequence count and per
 * sequence a u16 length and that many u16 frame numbers, all little-endian.
 */
final class AnimPak {
	/**
	 * Six values per frame in the order the class comment gives, so frame n starts at index n * 6
	 * and Sprite reads its width at n * 6 + 2.
	 */
	short[] frames;
	short[][] sequences;

	AnimPak() {
	}

	// Reads entry `entry` of the pak through GameScreen's pak stream; false if it fails.
	boolean load(String pak, int entry) {
		try {
			GameScreen.openPak(pak);
			GameScreen.openPack(entry);
			java.io.InputStream in = GameScreen.packStream;
			// Java evaluates the left read first, so the low byte comes first; the count times six
			// sizes the flat table, e.g. 10 frames give 60 shorts.
			frames = new short[(in.read() & 0xff | in.read() << 8) * 6];
			for (int i = 0; i < frames.length; i++) {
				frames[i] = (short) (in.read() & 0xff | in.read() << 8);
			}
			// Each sequence gets an array sized by its own length word, so sequences may differ in
			// length.
			sequences = new short[in.read() & 0xff | in.read() << 8][];
			for (int i = 0; i < sequences.length; i++) {
				sequences[i] = new short[in.read() & 0xff | in.read() << 8];
				for (int j = 0; j < sequences[i].length; j++) {
					sequences[i][j] = (short) (in.read() & 0xff | in.read() << 8);
				}
			}
			GameScreen.closePack();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	void release() {
		frames = null;
		sequences = null;
	}
}
