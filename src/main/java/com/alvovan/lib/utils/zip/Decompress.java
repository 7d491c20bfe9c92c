/*
 * Unpacks a zip stream into a target directory. The static decompress methods pick a file or asset
 * source, the subclass opens the stream, and the shared unzip(InputStream) walks the entries and
 * writes each file. The constructor creates the target directory before any entry is read.
 */
package com.alvovan.lib.utils.zip;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class Decompress
{
	public static boolean decompress(String _zipFile, String _location)
	{
		final Decompress	d = new DecompressFromFile(_zipFile, _location);
		return d.unzip();
	}

	public static boolean decompress(AssetFileDescriptor  _zipFile, String _location)
	{
		final Decompress	d = new DecompressFromAssets(_zipFile, _location);
		return d.unzip();
	}

	public static boolean decompress(AssetManager	am, String _zipFile, String _location)
	{
		final Decompress	d = new DecompressFromAssets(am, _zipFile, _location);
		return d.unzip();
	}

	protected String	_location;

	protected Decompress(String location)
	{
		_location = location;
		// With an empty suffix, this creates the target directory itself.
		_dirChecker("");
	}

	/**
	 * Returns true only when every entry was read without an exception; a null stream or any
	 * failure gives false, and files already written stay on disk.
	 */
	protected boolean unzip(InputStream inputStream)
	{
		boolean result = false;

		if (inputStream == null)
		{
			Log.v("Decompress", "inputStream is null");
		}
		else
		{
			try
			{
				ZipInputStream zin = new ZipInputStream(inputStream);
				ZipEntry ze = null;
				while ((ze = zin.getNextEntry()) != null)
				{
					// Entries whose names contain these macOS metadata markers anywhere are not
					// extracted.
					if (ze.getName().contains("__MACOSX") || ze.getName().contains(".DS_Store"))
					{
						continue;
					}
	
					Log.v("Decompress", "Unzipping " + _location + ze.getName());
	
					final File	outputFile = new File(_location, ze.getName());

					// Skip entries that would land outside the target directory
					if (!outputFile.getCanonicalPath().startsWith(new File(_location).getCanonicalPath() + File.separator))
					{
						continue;
					}
	
					// Parent directories are created even when the archive has no directory entry
					// for them.
					if (!outputFile.getParentFile().exists())
					{
						_dirChecker(outputFile.getParentFile());
					}
	
					if (ze.isDirectory())
					{
						_dirChecker(outputFile);
					}
					else
					{
						byte[] buffer = new byte[2048];
						FileOutputStream fout = new FileOutputStream(outputFile);
						// reading and writing
						int size;
						// read returns -1 at the end of the current entry, not at the end of the
						// whole archive.
						while ((size = zin.read(buffer, 0, buffer.length)) != -1)
						{
							fout.write(buffer, 0, size);
						}
	
						fout.flush();
						fout.close();
						zin.closeEntry();
					}
				}
				zin.close();
				result = true;
			}
			catch (Exception e)
			{
				Log.e("Decompress", "unzip", e);
			}
		}

		return result;
	}

	protected abstract boolean unzip();

	private void _dirChecker(String dir)
	{
		// The suffix is appended to the location string without a separator.
		final File f = new File(_location + dir);
		_dirChecker(f);
	}

	private void _dirChecker(File file)
	{
		if (!file.isDirectory())
		{
			boolean result = file.mkdirs();
			Log.e("Decompress", "dir created " + file.getAbsolutePath() + " " + result );
		}
	}
}
