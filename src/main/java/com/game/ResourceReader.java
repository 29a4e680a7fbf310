/*
 * Reads entries from resource files on the classpath, /res/data.res, or /res/dataN.res for file
 * index N. The private constructor opens the file and seeks through an offset table to the entry.
 * readLocalizedString then reads a UTF string and keeps the current language's part, while
 * readBytes reads a length-prefixed block. Each read opens and closes its own stream, and an
 * exception makes either reader return null.
 */
package com.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public final class ResourceReader
{

	private static int sourceMode = 1;

	private DataInputStream stream = null;

	private static byte[][] cache = null;

	private static int language = 0;

	private ResourceReader(
		int index,
		int fileIndex)
	{
		try
		{
			if (sourceMode == 0)
			{
				if (stream != null)
				{
					stream.close();
				}
				stream = new DataInputStream(new ByteArrayInputStream(null));
			} else if (sourceMode == 1)
			{
				if (stream != null)
				{
					stream.close();
				}
				stream = new DataInputStream(ResourceReader.openResource(new StringBuffer().append("/res/data").append(fileIndex == 0 ? "" : new StringBuffer().append(fileIndex).append("").toString()).append(".res").toString()));
				stream.readInt();
				stream.skipBytes(31);
			}
			int skip;
			// An index below the table's first index stops the seek, leaving the stream just after
			// that first index.
			if ((skip = index - stream.readInt()) < 0)
			{
				return;
			}
			stream.skipBytes(skip << 2);
			int offset = stream.readInt();
			// The offset counts from the start of the file, so the 35 header bytes and the (skip +
			// 2) ints already read are subtracted: first index 2 and index 5 give skip 3, the
			// offset read ends at byte 55, and offset minus 55 is skipped.
			stream.skipBytes(offset - (skip + 2 << 2) - 4 - 1 - 2 - 4 - 4 - 5 * 4);
		} catch (Exception exception)
		{

		}
	}

	public static void resetSource()
	{
		sourceMode = 1;
	}

	public static void clearCache()
	{

	}

	public static InputStream openResource(
		String resPath)
	{
		return new Object().getClass().getResourceAsStream(resPath);
	}

	public static String readLocalizedString(
		int index)
	{
		try
		{
			ResourceReader reader = new ResourceReader(index, 0);
			String str;
			if ((str = reader.stream.readUTF()).indexOf("|") != -1)
			{
				int start = 0;
				int part = 0;
				int end = str.indexOf("|");
				// Parts between '|' are numbered from 0: "A|B|C" gives "B" for language 1, "C" for
				// 2 and "Bad Language" for 3; a string with no '|' is returned whole.
				while (part != language && end != -1)
				{
					start = end + 1;
					end = str.indexOf("|", end + 1);
					part++ ;
				}
				if (part == language)
				{
					if (end != -1)
					{
						str = str.substring(start, end);
					} else
					{
						str = str.substring(start);
					}
				} else
				{
					str = "Bad Language";
				}
			}
			reader.stream.close();
			return str;
		} catch (Exception e)
		{
		}
		return null;
	}

	public static byte[] readBytes(int index, int fileIndex)
	{
		try
		{
			ResourceReader reader = new ResourceReader(index, fileIndex);
			// The block is an int length followed by that many bytes.
			byte[] data = new byte[reader.stream.readInt()];
			reader.stream.readFully(data);
			reader.stream.close();
			return data;
		} catch (Exception e)
		{
		}
		return null;
	}

	public static void setLanguage(
		int language)
	{
		ResourceReader.language = language;
	}
}
