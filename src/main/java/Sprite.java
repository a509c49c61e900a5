/**
 * Plays the sequences of bank GameScreen.animPaks[bank], cutting each frame from
 * GameScreen.images[imageId]. A sequence plays one frame per draw and then holds its last frame
 * with ended set; it starts again only when setSequence is called.
 */
final class Sprite {
	int imageId;
	int sequence;
	boolean ended;
	// Width of the current frame; the font's glyph advance.
	int frameWidth;
	private int bank;
	/**
	 * Position within the current sequence, not a bank frame number; draw turns it into one
	 * through sequences[sequence][frame].
	 */
	private int frame;

	Sprite() {
	}

	void setAnimBank(int bank) {
		this.bank = bank;
	}

	void setSequence(int seq) {
		sequence = seq;
		frame = 0;
		ended = false;
	}

	// Moves to a frame of the current sequence, which keeps playing from there.
	void setFrame(int frame) {
		this.frame = frame;
		AnimPak pak = GameScreen.animPaks[bank];
		// Width is the third of a frame's six values, e.g. a sequence entry of 4 reads frames[26].
		frameWidth = pak.frames[pak.sequences[sequence][frame] * 6 + 2];
	}

	int getFrame() {
		return frame;
	}

	void draw(int x, int y) {
		draw(x, y, true);
	}

	// A sprite whose bank is not loaded (the menu arrows, the boss overlay) has nothing to draw.
	void draw(int x, int y, boolean advance) {
		if (GameScreen.animPaks[bank] == null) {
			return;
		}
		drawFrame(x, y, bank, imageId, GameScreen.animPaks[bank].sequences[sequence][frame], 0, advance);
	}

	/**
	 * Draws without moving this sprite's own sequence on.
	 */
	void drawFrame(int x, int y, int bank, int image, int frame, int flags) {
		drawFrame(x, y, bank, image, frame, flags, false);
	}

	// Paints frame `frame` of animPaks[bank] from images[image], offset from (x, y) by the frame's
	// offset, with flags as the MIDP transform. With advance set this sprite's own sequence then
	// moves on one frame, or sets ended after its last frame.
	void drawFrame(int x, int y, int bank, int image, int frame, int flags, boolean advance) {
		short[] f = GameScreen.animPaks[bank].frames;
		// Scales the frame number to its first value in the flat table: frame 3 reads f[18] to
		// f[23].
		frame *= 6;
		// Anchor 20 is Graphics.TOP | Graphics.LEFT, so the frame's offset pair places its
		// top-left corner.
		GameScreen.graphics.drawRegion(GameScreen.images[image], f[frame], f[frame + 1], f[frame + 2], f[frame + 3], flags, x + f[frame + 4], y + f[frame + 5], 20);
		if (advance) {
			// Advancing uses this sprite's own bank and sequence, not the bank and frame passed
			// in. Once ended, frame stays on the last index, so later draws keep showing that
			// frame.
			if (this.frame + 1 < GameScreen.animPaks[this.bank].sequences[sequence].length) {
				this.frame++;
			} else {
				ended = true;
			}
		}
	}

	// Holds no resources of its own: the bank and the image belong to GameScreen.
	void release() {
	}
}
