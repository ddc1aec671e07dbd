/*
 * Checks Decompressor.decompress against bzip2 output from Commons Compress. ResourceLoaderTest
 * also uses pack to build packed archive bodies.
 */
package flea;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.junit.Test;

public class DecompressorTest
{
	// bzip2 -1 output less its 4-byte header, as archives and entries hold it
	static byte[] pack(byte[] data) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Level 1 means 100k blocks, so the 250000-byte input below spans several blocks.
		try (BZip2CompressorOutputStream out = new BZip2CompressorOutputStream(bytes, 1))
		{
			out.write(data);
		}
		byte[] packed = bytes.toByteArray();
		return Arrays.copyOfRange(packed, 4, packed.length);
	}

	@Test
	public void decompressesAStreamOfSeveralBlocks() throws Exception
	{
		String[] words = { "alpha", "beta", "gamma", "delta", "eps", "\n", "xxxxxxxxxxxx" };
		// A fixed seed keeps the text, and so the packed stream, the same on every run.
		Random random = new Random(42);
		StringBuilder text = new StringBuilder();
		while (text.length() < 250000)
			text.append(words[random.nextInt(words.length)]).append(' ');
		byte[] data = text.toString().getBytes("US-ASCII");
		byte[] packed = pack(data);

		byte[] output = new byte[data.length];
		// decompress must report exactly data.length bytes written into output.
		assertEquals(data.length, Decompressor.decompress(output, data.length, packed, packed.length, 0));
		assertArrayEquals(data, output);
	}
}
