/*
 * Writes a file or a whole directory tree into one zip archive. zipFileAtPath opens the output and
 * works out how much of each absolute path to cut off. addToZip then recurses through the tree and
 * stores each file's bytes under its relative name. Any IOException is logged and turned into a
 * false result.
 */
package com.alvovan.lib.utils.zip;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Compress
{
	private static final int BUFFER = 2048;

	/**
	 * Zips a file or a folder to zipFile. A folder keeps its own name as the root entry
	 * (game/albumModal.plist, game/...).
	 */
	public static boolean zipFileAtPath(String sourcePath, String zipFile)
	{
		final File	sourceFile = new File(sourcePath);
		ZipOutputStream out = null;
		try
		{
			out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
			final File	parent = sourceFile.getAbsoluteFile().getParentFile();
			// The cut includes the separator after the parent path, e.g. parent /data/x and source
			// /data/x/game give entries starting "game/"; a source with no parent keeps whole
			// paths.
			final int	basePathLength = parent == null ? 0 : parent.getPath().length() + 1;
			addToZip(out, sourceFile.getAbsoluteFile(), basePathLength);
			// Closing here writes the archive's central directory, and an error doing so still
			// returns false; clearing out keeps the finally block from closing twice.
			out.close();
			out = null;
			return true;
		}
		catch (IOException e)
		{
			Log.e("Compress", "zipFileAtPath " + sourcePath, e);
			return false;
		}
		finally
		{
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException e)
				{
					Log.e("Compress", "close", e);
				}
			}
		}
	}

	private static void addToZip(ZipOutputStream out, File file, int basePathLength) throws IOException
	{
		// Zip entry names use forward slashes whatever the platform separator is.
		final String	entryName = file.getPath().substring(basePathLength).replace(File.separatorChar, '/');
		if (file.isDirectory())
		{
			final File[]	children = file.listFiles();
			// An empty directory, or one listFiles cannot read, gets an explicit "name/" entry so
			// it still appears in the archive.
			if (children == null || children.length == 0)
			{
				out.putNextEntry(new ZipEntry(entryName + "/"));
				out.closeEntry();
				return;
			}
			for (File child : children)
			{
				addToZip(out, child, basePathLength);
			}
			return;
		}
		out.putNextEntry(new ZipEntry(entryName));
		final BufferedInputStream	in = new BufferedInputStream(new FileInputStream(file), BUFFER);
		try
		{
			final byte[]	data = new byte[BUFFER];
			int count;
			while ((count = in.read(data, 0, BUFFER)) != -1)
			{
				out.write(data, 0, count);
			}
		}
		finally
		{
			// The input is closed even when reading fails; the IOException then propagates up to
			// zipFileAtPath.
			in.close();
		}
		out.closeEntry();
	}
}
