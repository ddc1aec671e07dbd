/*
 * Builds archives in two byte layouts and checks ResourceLoader against them, along with a plain
 * image file. A single-file archive holds a 3-byte unpacked size, a 3-byte stored size and the
 * data. A multi-entry archive holds a 2-byte entry count, then an index with a 4-byte name hash
 * and two 3-byte sizes per entry, then every entry body in order.
 */
package flea;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceLoaderTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static final byte[] TEXT = "flea archive text, flea archive text, flea archive text".getBytes();

	static final byte[] DATA = { 1, 2, 3, 4, 5 };

	@Before
	public void readFromFiles()
	{
		// The host is static, so it is reset before every test; otherwise the applet host set by
		// the code-base test would affect later path lookups.
		ResourceLoader.setHost(null, false);
	}

	static void put3(ByteArrayOutputStream out, int value)
	{
		// Writes the low 24 bits big-endian, since write keeps only the low byte of each shifted
		// value. For example, 55 becomes 00 00 37, and sizes of 16 MiB or more would be cut.
		out.write(value >> 16);
		out.write(value >> 8);
		out.write(value);
	}

	File archiveFile(String name, byte[] unpacked, byte[] stored) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		put3(out, unpacked.length);
		put3(out, stored.length);
		out.write(stored);
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), out.toByteArray());
		return file;
	}

	@Test
	public void loadsStoredAndPackedArchiveFiles() throws Exception
	{
		// DATA is stored raw with equal sizes, while TEXT gets a bzip2 body, so both kinds of body
		// are read.
		File stored = archiveFile("stored.arc", DATA, DATA);
		File packed = archiveFile("packed.arc", TEXT, DecompressorTest.pack(TEXT));
		assertArrayEquals(DATA, ResourceLoader.loadArchive(stored.getPath()));
		assertArrayEquals(TEXT, ResourceLoader.loadArchive(packed.getPath()));
		try
		{
			ResourceLoader.loadArchive(new File(folder.getRoot(), "missing.arc").getPath());
			throw new AssertionError("no IOException for a missing file");
		}
		catch (IOException expected)
		{
		}
	}

	@Test
	public void loadsArchiveFromAppletCodeBase() throws Exception
	{
		archiveFile("codebase.arc", TEXT, DecompressorTest.pack(TEXT));
		// The temporary folder becomes the applet's code base, and after init registers the applet
		// as host a bare name like codebase.arc is found there.
		URL codeBase = folder.getRoot().toURI().toURL();
		Game game = new Game();
		game.setStub(new AppletStub()
		{
			public boolean isActive()
			{
				return true;
			}

			public URL getDocumentBase()
			{
				return codeBase;
			}

			public URL getCodeBase()
			{
				return codeBase;
			}

			public String getParameter(String name)
			{
				return null;
			}

			public AppletContext getAppletContext()
			{
				return null;
			}

			public void appletResize(int width, int height)
			{
			}
		});
		game.init();
		assertArrayEquals(TEXT, ResourceLoader.loadArchive("codebase.arc"));
	}

	static int hash(String name)
	{
		int hash = 0;
		// Upper-cases first, which is why lookups ignore case; for example "AB" gives (65-32)*61 +
		// (66-32) = 2047, and long names wrap around int.
		for (char c : name.toUpperCase().toCharArray())
			hash = hash * 61 + c - 32;
		return hash;
	}

	static byte[] archive(String[] names, byte[][] unpacked, byte[][] stored)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(names.length >> 8);
		out.write(names.length);
		for (int i = 0; i < names.length; i++)
		{
			int hash = hash(names[i]);
			// The top byte followed by put3 writes all 32 bits of the hash big-endian.
			out.write(hash >> 24);
			put3(out, hash);
			put3(out, unpacked[i].length);
			put3(out, stored[i].length);
		}
		for (byte[] data : stored)
			out.write(data, 0, data.length);
		return out.toByteArray();
	}

	static String printed(Runnable action)
	{
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try
		{
			action.run();
		}
		finally
		{
			// Restores the console even when the action throws, as a failed assertion does.
			System.setOut(console);
		}
		return out.toString();
	}

	@Test
	public void extractsEntriesByName() throws Exception
	{
		byte[] archive = archive(new String[] { "data.bin", "text.txt" },
				new byte[][] { DATA, TEXT }, new byte[][] { DATA, DecompressorTest.pack(TEXT) });

		// The second argument makes the returned array that many bytes longer, with the entry at
		// its start.
		byte[] data = ResourceLoader.extractEntry("DATA.Bin", 3, archive);
		assertEquals(DATA.length + 3, data.length);
		assertArrayEquals(DATA, Arrays.copyOf(data, DATA.length));
		byte[] text = ResourceLoader.extractEntry("Text.TXT", 2, archive);
		assertEquals(TEXT.length + 2, text.length);
		assertArrayEquals(TEXT, Arrays.copyOf(text, TEXT.length));

		assertTrue(printed(() -> assertNull(ResourceLoader.extractEntry("none.bin", 0, archive)))
				.contains("Warning file not found"));
		// Dropping the last byte cuts the body of text.txt, the final entry, so extraction prints
		// a bad-archive warning and returns null.
		byte[] cut = Arrays.copyOf(archive, archive.length - 1);
		assertTrue(printed(() -> assertNull(ResourceLoader.extractEntry("text.txt", 0, cut)))
				.contains("Warning bad archive"));
	}

	@Test
	public void loadsImage() throws Exception
	{
		File file = new File(folder.getRoot(), "image.png");
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", file);
		// ImageIcon waits for the image to load, so its sizes are known when read.
		ImageIcon image = new ImageIcon(ResourceLoader.loadImage(file.getPath()));
		assertEquals(7, image.getIconWidth());
		assertEquals(5, image.getIconHeight());
	}
}
