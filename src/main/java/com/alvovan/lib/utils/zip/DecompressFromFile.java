/*
 * Supplies the zip stream for Decompress by opening a file path, and closes it after
 * unzip(InputStream) returns or fails.
 */
package com.alvovan.lib.utils.zip;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

class DecompressFromFile extends Decompress
{
	private String	_zipFile;

	public DecompressFromFile(String _zipFile, String location)
	{
		super(location);

		this._zipFile = _zipFile;
	}

	@Override
	public boolean unzip()
	{
		boolean result = false;

		FileInputStream fin = null;
		try
		{
			fin = new FileInputStream(_zipFile);
			// A missing or unreadable file throws before this runs, leaving the result false.
			result = unzip(fin);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (fin != null)
			{
				try
				{
					fin.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		return result;
	}
}
