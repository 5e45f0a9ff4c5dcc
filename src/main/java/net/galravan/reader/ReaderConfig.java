package net.galravan.reader;

/**
 * Settings shared by the reader classes.
 */
final class ReaderConfig {
	/** Whether command tones get the long 0.6 s leader instead of 0.2 s. */
	static boolean longLeader = false;
}
