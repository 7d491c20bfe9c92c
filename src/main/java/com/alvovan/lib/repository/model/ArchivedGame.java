/*
 * Downloads a zipped game bundle from a URL and unpacks it, then lets the inherited Game loading
 * take over. The first loading task streams the archive to path and unzips it into a temporary
 * folder. It moves that folder to path plus .gamebundle and points path at the first entry inside.
 * It ends in NOT_LOADED with downloaded set, so the next createLoadingTask call returns the
 * superclass task.
 */
package com.alvovan.lib.repository.model;

import android.annotation.SuppressLint;
import android.util.Log;

import com.alvovan.lib.repository.StateObservable;
import com.alvovan.lib.utils.Utils;
import com.alvovan.lib.utils.zip.Decompress;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class ArchivedGame extends Game
{
    private final String location;
    static final String TEMPFOLDER_EXTENSION = ".gamebundle.temp";
    private boolean downloaded = false;

    public ArchivedGame(String location, String destination)
    {
	super();

	this.location = location;
	path = destination;
    }

    /**
     * Chooses between the inherited loading task and the download pipeline according to the
     * downloaded flag.
     */
    @Override
    protected LoadingTask createLoadingTask()
    {
	if (isDownloaded())
	{
	    return super.createLoadingTask();
	}
	else
	{
	    LoadingTask taskToReturn = new StateObservable.LoadingTask(this)
	    {
		@Override
		protected State doInBackground(Void... params)
		{
		    Log.d("ArchivedGame", "processing location [" + location + "]");
		    metaInfo.requestAlbumDetails();

		    State result;
		    boolean success;

		    // The steps stop at the first failure, and every exit path calls removeLoadingTask
		    // before returning.
		    success = downloadFile();

		    if (!success)
		    {
			removeLoadingTask();
			result = State.LOADING_FAILED;
		    }
		    else
		    {
			publishProgress(0.7f);

			success = unpackFile();
			if (!success)
			{
			    removeLoadingTask();
			    result = State.LOADING_FAILED;
			}
			else
			{
			    publishProgress(0.99f);

			    success = renameFile();
			    if (!success)
			    {
				removeLoadingTask();
				result = State.LOADING_FAILED;
			    }
			    else
			    {
				shouldWelcomeAnimate  = true;
				downloaded = true;
				removeLoadingTask();
				// The content itself is not loaded yet; because downloaded is now true, the next
				// loading request goes through Game's own task.
				result = State.NOT_LOADED;
			    }
			}
		    }
		    return result;
		}

		@SuppressLint({ "NewApi", "InlinedApi" })
		private boolean downloadFile()
		{
		    try
		    {
			URL url = new URL(location);
			URLConnection conexion = url.openConnection();
			conexion.connect();
			int lengthOfFile = conexion.getContentLength();

			InputStream input = new BufferedInputStream(url.openStream());

			// The archive is written to path itself, and unpackFile deletes it later.
			OutputStream output = new FileOutputStream(path);

			byte data[] = new byte[1024 * 10];
			long total = 0;
			float oldProgress =0;
			float progress = 0;
			int count;
			while ((count = input.read(data)) != -1)
			{
			    total += count;
			    // The download fills the range 0 to 0.7 of overall progress, so 5 of 10 MB gives
			    // 0.35, logged as 50%. An update goes out only when progress rises more than 0.01
			    // past the last published value.
			    progress = ((float) total) / (float) lengthOfFile * 0.7f;
			    if (oldProgress + 0.01 < progress)
			    {
				Log.i("ArchivedGame", "Download progress " + (int) (100 * progress / 0.7f) + "%");
				publishProgress(progress);
				oldProgress = progress;
				notifyObservers();
				Log.d("ArchivedGame", "notifityObservers " + getPath());
			    }
			    output.write(data, 0, count);
			}

			output.flush();
			output.close();
			input.close();
		    }
		    catch (Exception e)
		    {
			e.printStackTrace();
			return false;
		    }
		    return true;
		}

	    };
	    return taskToReturn;
	}
    }

    private boolean unpackFile()
    {
	// The archive at path is deleted whether or not unzipping succeeds.
	boolean result = Decompress.decompress(path, path + TEMPFOLDER_EXTENSION);

	if (result == false)
	{
	    Log.d("ArchivedGame", "can't unzip " + path);

	    new File(path).delete();
	    Log.d("ArchivedGame", "deleted temp file " + path);
	    return false;
	}
	Log.d("ArchivedGame", "unzipped into " + path);
	new File(path).delete();
	Log.d("ArchivedGame", "deleted temp file " + path);
	return true;
    }

    private boolean renameFile()
    {
	boolean retVal;
	Log.d("ArchivedGame", "Upacked archive: " + path + TEMPFOLDER_EXTENSION);
	File oldFolder = new File(path + TEMPFOLDER_EXTENSION);

	// An existing bundle folder is deleted first so that the rename can take its name.
	File newFolder = new File(path + ".gamebundle");
	if (newFolder.exists())
	{
	    Log.d("ArchivedGame", "Deleting old file" + newFolder.getAbsolutePath());
	    Utils.deleteRecursive(newFolder);
	}
	retVal = oldFolder.renameTo(newFolder);
	Log.d("ArchivedGame", "Moved to " + newFolder.getAbsolutePath());

	File oldFile = new File(path);
	if (oldFile.exists())
	{
	    Log.d("ArchivedGame", "Removing archive " + oldFile.getAbsolutePath());
	    oldFile.delete();
	}
	// On success, path becomes the first entry that listFiles returns for the bundle folder.
	// File.listFiles gives no ordering guarantee, so the choice is definite only when the folder
	// holds a single entry.
	if (retVal)
	{
	    path += ".gamebundle";
	    String pathToSave = new File(path).listFiles()[0].getAbsolutePath();
	    path = pathToSave;
	}

	return retVal;
    }

    @Override
    public boolean isDownloaded()
    {
	return downloaded;
    }
}
