/*
 * Supplies the zip stream for Decompress from either an asset file descriptor or an AssetManager
 * plus an asset path, depending on which constructor was used.
 */
package com.alvovan.lib.utils.zip;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

class DecompressFromAssets extends Decompress
{
	private	AssetFileDescriptor	fileDescriptor;
	private	AssetManager assets;
	private	String from;

	public DecompressFromAssets(AssetFileDescriptor _afd, String location)
	{
		super(location);

		fileDescriptor = _afd;
	}

	public DecompressFromAssets(AssetManager am, String from, String location)
	{
		super(location);

		assets = am;
		this.from = from;
	}

	@Override
	public boolean unzip()
	{
		boolean result = false;

		// With neither source set, returns false without opening anything.
		if (fileDescriptor != null || (assets != null && from != null))
		{
			InputStream fin = null;
			try
			{
				// The descriptor is tried first; each constructor sets only one source.
				if (fileDescriptor != null)
					fin = fileDescriptor.createInputStream();
				else
					fin = assets.open(from); 
				result = unzip(fin);
				
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				// The stream is closed here whether or not unzipping succeeded.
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
		}

		return result;
	}
}
