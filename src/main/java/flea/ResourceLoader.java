/*
 * Loads game data: whole archives from a file or, once an applet host is set, from a URL relative
 * to the applet's code base, and named entries out of an archive buffer. loadArchive reads a
 * 6-byte length header and decompresses the body when the two lengths differ; extractEntry finds
 * an entry by a hash of its upper-cased name and decompresses or copies it the same way. Layout
 * errors print a warning and return null.
 */
package flea;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ResourceLoader
{
	public static Component host;

	public static Applet applet;

	public static boolean isApplet = false;

	/**
	 * The buffer starts with a 2-byte entry count, then 10 bytes per entry: a 4-byte name hash and
	 * 3-byte unpacked and packed lengths, all big-endian. Entry data follows the table in the same
	 * order, so offset moves past each skipped packedLen. The hash is taken over the upper-cased
	 * name and int overflow simply wraps. Example: "AB" gives 33*61 + 34 = 2047.
	 */
	public static byte[] extractEntry(String name, int padding, byte[] buffer)
	{
		int numberOfEntries = ((buffer[0] & 255) * 256) + (buffer[1] & 255);
		int nameHash = 0;
		String key = name.toUpperCase();
		for (int i = 0; i < key.length(); i++)
			nameHash = nameHash * 61 + key.charAt(i) - 32;

		int offset = 2 + numberOfEntries * 10;
		if (offset > buffer.length)
		{
			System.out.println("Warning bad archive: " + key);
			return null;
		}
		for (int idx = 0; idx < numberOfEntries; idx++)
		{
			int hash = (buffer[idx * 10 + 2] & 255) * 16777216
					+ (buffer[idx * 10 + 3] & 255) * 65536
					+ (buffer[idx * 10 + 4] & 255) * 256
					+ (buffer[idx * 10 + 5] & 255);
			int unpackedLen = ((buffer[idx * 10 + 6] & 255) * 65536)
					+ ((buffer[idx * 10 + 7] & 255) * 256)
					+ (buffer[idx * 10 + 8] & 255);
			int packedLen = ((buffer[idx * 10 + 9] & 255) * 65536)
					+ ((buffer[idx * 10 + 10] & 255) * 256)
					+ (buffer[idx * 10 + 11] & 255);
			if (hash == nameHash)
			{
				if (packedLen > buffer.length - offset)
				{
					System.out.println("Warning bad archive: " + key);
					return null;
				}
				// padding extra zero bytes follow the entry's data.
				byte[] data = new byte[unpackedLen + padding];
				if (unpackedLen != packedLen)
				{
					Decompressor.decompress(data, unpackedLen, buffer,
							packedLen, offset);
				}
				else
				{
					for (int k = 0; k < unpackedLen; k++)
						data[k] = buffer[offset + k];
				}
				return data;
			}
			offset += packedLen;
			if (offset > buffer.length)
				break;
		}

		System.out.println("Warning file not found: " + key);

		return null;
	}

	public static Image loadImage(String name)
	{
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Image image = toolkit.getImage(name);
		if (image == null)
		{
			System.out.println("Warning couldn't load: " + name);
		}
		return image;
	}

	public static byte[] loadArchive(String name) throws IOException
	{
		InputStream stream = openResource(name);
		DataInputStream dataStream = new DataInputStream(stream);
		byte[] header = new byte[6];
		int unpackedLen;
		int packedLen;
		byte[] packed;
		try
		{
			dataStream.readFully(header, 0, 6);
			// Both lengths are 3-byte big-endian values; readFully throws if the stream ends
			// early, and finally closes the stream either way.
			unpackedLen = ((header[0] & 255) << 16) + ((header[1] & 255) << 8)
					+ (header[2] & 255);
			packedLen = ((header[3] & 255) << 16) + ((header[4] & 255) << 8)
					+ (header[5] & 255);
			packed = new byte[packedLen];
			dataStream.readFully(packed, 0, packedLen);
		}
		finally
		{
			dataStream.close();
		}
		if (packedLen != unpackedLen)
		{
			byte[] unpacked = new byte[unpackedLen];
			Decompressor.decompress(unpacked, unpackedLen, packed, packedLen, 0);
			return unpacked;
		}
		else
		{
			return packed;
		}
	}

	/**
	 * The parameter shadows the static field of the same name; only host and applet are assigned
	 * here.
	 */
	public static void setHost(Component host, boolean isApplet)
	{
		ResourceLoader.host = host;
		if (isApplet)
			applet = (Applet) host;
		else
			applet = null;
	}

	public static InputStream openResource(String name) throws IOException
	{
		InputStream stream;
		if (applet == null)
			stream = new FileInputStream(name);
		else
			stream = new URL(applet.getCodeBase(), name).openStream();
		return stream;
	}
}
