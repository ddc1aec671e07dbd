/*
 * Holds all mutable state for one decompression call: the input cursor and bit buffer, output
 * cursor and byte counters, block header values, the move-to-front lists and the per-group Huffman
 * tables. Decompressor creates one per call and passes it through every routine; only blockBuffer
 * is static, so it is shared by all instances.
 */
package flea;

class DecoderState
{
	final int windowSize = 4096;
	final int rangeCount = 16;
	final int tableSize = 258;
	final int maxCodeLen = 23;
	final int runA = 0;
	final int runB = 1;
	final int maxGroups = 6;
	final int groupSize = 50;
	final int groupShift = 4;
	/**
	 * With groupSize 50 this is 18002, the upper bound checked against the selector count read
	 * from each block.
	 */
	final int maxSelectors = 2 + 900000 / groupSize;

	// Fields
	// input/output
	byte[] input;

	int inputOffset = 0;

	int inputAvail;

	int inputCount;

	int inputWraps;

	byte[] output;

	int outputOffset = 0;

	int outputAvail;

	int bytesOut;

	int bytesOutWraps;

	// partial decoding
	byte lastByte;

	int pendingRun;

	// misc
	boolean randomised;

	// input bit buffer
	int bitBuffer;

	int bitCount;

	// block
	int blockSize100k;

	int blockCount;

	int origPtr;

	int tPos;

	int lastSym;

	int[] symbolCounts = new int[256];

	int outCount;

	int[] cumulative = new int[257];

	int[] tempTable = new int[257];

	/**
	 * Each entry keeps a byte value in bits 0-7 and, after the inverse-transform pass, the index
	 * of the next entry in bits 8 and up.
	 */
	public static int[] blockBuffer;

	// compression map
	int numInUse;

	boolean[] inUse = new boolean[256];

	boolean[] inUseGroups = new boolean[16];

	byte[] seqToUnseq = new byte[256];

	byte[] mtfList = new byte[windowSize];

	int[] mtfBase = new int[rangeCount];

	byte[] selectors;

	byte[] selectorMtf;

	byte[][] codeLengths;

	int[][] limit;

	int[][] base;

	int[][] perm;

	int[] minLens;

	// used during decompression
	int blockLength;

	DecoderState()
	{
		selectors = new byte[maxSelectors];
		selectorMtf = new byte[maxSelectors];
		codeLengths = new byte[maxGroups][tableSize];
		limit = new int[maxGroups][tableSize];
		base = new int[maxGroups][tableSize];
		perm = new int[maxGroups][tableSize];
		minLens = new int[maxGroups];
	}
}
