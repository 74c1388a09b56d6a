package main;

/** Values story opcode 28 stores by index, for the story data to keep. */
final class SpriteTable {
	static short[] entries = new short[64];

	static void setEntry(int index, int value) {
		// Values are cut to 16 bits; an index outside 0..63 throws.
		entries[index] = (short) value;
	}
}
