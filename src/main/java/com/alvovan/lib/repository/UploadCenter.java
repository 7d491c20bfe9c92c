/*
 * A process-wide singleton that stages a game for publishing and can push it to S3. prepareGame
 * and prepareGameForUpload each run a background task that empties a temp folder on external
 * storage, zips the game into it, writes up to three previews and a cover image from the album's
 * ready photos, and copies the game's cover as a share image, recording the file names in an
 * UploadedRequestData. The upload variant then sends the whole folder to the publish bucket under
 * the album directory. Before that, loadPublishOptions must have stored the server's options and
 * createS3Credentials must have built credentials from them and the logged-in account.
 * submitUploadedGame then sends the request data to the server, and results reach a
 * ProgressListener on the UI thread.
 */
package com.alvovan.lib.repository;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.transfer.MultipleFileUpload;
import com.amazonaws.services.s3.transfer.Transfer;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.alvovan.lib.common.Params;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.repository.model.Account;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.server.PublishOptionsResponse;
import com.alvovan.lib.server.PublishOptionsResponse.IDStrTitle;
import com.alvovan.lib.server.UploadResponse;
import com.alvovan.lib.server.UploadedRequestData;
import com.alvovan.lib.utils.Settings;
import com.alvovan.lib.utils.Utils;
import com.alvovan.lib.utils.zip.Compress;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;

public class UploadCenter extends Observable {

	/**
	 * shared upload controller
	 */
	private static UploadCenter sharedCenter = null;
	
	/**
	 * Built on the first upload from whatever awsCredentials holds at that moment, then reused by
	 * every later upload.
	 */
	private AmazonS3 s3Client;
	
 	/**
 	 * Set once by createS3Credentials and stays null until both a key and a password can be built.
 	 */
 	private AWSCredentials awsCredentials;
 	
	/**
	 * Filled on the UI thread by loadPublishOptions; while null, getAWSKey and getPublishBucket
	 * return null.
	 */
	private PublishOptionsResponse poResponse;
	
	public static UploadCenter getInstance() {
		if (sharedCenter == null)
			sharedCenter = new UploadCenter();
		return sharedCenter;
	}
	
	private UploadCenter() {
	}
	
	public static boolean exists() {
		return sharedCenter != null;
	}
	
	/**
	 * Prepare a game and upload it
	 * 1. Create an archive and preview images from the game in a temp directory
	 * 2. Upload the temp directory to the publish bucket
	 * @param game
	 * @return the running task; its result is the request data with the paths in the temp directory
	 */
	public AsyncTask<UploadedRequestData, String, UploadedRequestData> prepareGameForUpload(Game game, ProgressListener listener) {
		// A new task per call, because an AsyncTask instance can run only once; the returned task
		// lets the caller cancel it.
		UploadGameAsyncTask task = new UploadGameAsyncTask();
		task.listener = listener;
		UploadedRequestData requestData = new UploadedRequestData(game);
		task.execute(requestData);
		return task;
	}
	
	/**
	 * Same staging as prepareGameForUpload but with no S3 transfer; the result holds names
	 * relative to the temp folder.
	 */
	public AsyncTask<UploadedRequestData, String, UploadedRequestData> prepareGame(Game game, ProgressListener listener) {
		PrepareGameAsyncTask task = new PrepareGameAsyncTask();
		task.listener = listener;
		UploadedRequestData requestData = new UploadedRequestData(game);
		task.execute(requestData);
		return task;
	}
	
	/**
	 * Submit the uploaded request data to the server
	 * @return the running task; its result holds the UploadResponse
	 */
	public AsyncTask<UploadedRequestData, Void, UploadedRequestData> submitUploadedGame(UploadedRequestData requestData, ProgressListener listener) {
		// The task's result is the same request data, with submitResponse set when the server
		// reply parses.
		SubmitUploadAsyncTask task = new SubmitUploadAsyncTask();
		task.listener = listener;
		task.execute(requestData);
		return task;
	}
	
	/**
	 * prepare game async task
	 */
	private class PrepareGameAsyncTask extends AsyncTask<UploadedRequestData, String, UploadedRequestData> {

		private ProgressListener listener;
		
		@Override
		protected UploadedRequestData doInBackground(UploadedRequestData... requests) {
			// Only the first request is used.
			UploadedRequestData requestData = requests[0];
			Game game = requestData.game;
			try {
				publishProgress("Preparing...");
				//
				// Recreate an empty temp directory
				//
				File tempFolder = getTempFolderFile();
				// The folder is wiped so files from an earlier run are not mixed in with this
				// game's files.
				if (tempFolder.exists()) {
					Utils.deleteRecursive(tempFolder);
				}
				tempFolder.mkdirs();
				//
				// Zip game in temp directory
				//
				publishProgress("Archiving...");
				// Only the archive file name is stored; full paths are rebuilt by joining it to
				// the temp folder.
				requestData.gamePath = game.getArchiveName();
				Compress.zipFileAtPath(game.getPath(), tempFolder.getAbsolutePath()
						+ File.separator + requestData.gamePath);

				// Cancellation is checked between steps, returning the data marked as canceled.
				if (isCancelled())
					return requestData.canceled();
				//
				// Prepare preview images from album (add as many as 3 - indices: 0-1-2)
				//
				publishProgress("Preparing...");
				// Counts down once per processed photo, so the loop stops after the third; five
				// ready photos yield preview0 to preview2.
				int maxPreviewImages = 3;
				for (int i = 0; i < game.getAlbum().getReadyPhotos().size(); i++) {
					Photo photo = game.getAlbum().getReadyPhotos().get(i);
					// TODO: use size from settings
					int resolutionWidth = 640;
					int resolutionHeight = 480;
					Bitmap photoBitmap = photo.getImage(resolutionWidth, resolutionHeight).first;
					// Scales to a width of 640: a 1280-wide bitmap gives 0.5 and is resized, a
					// 640-wide one gives 1 and is kept as is.
					float bitmapScale = (((float) resolutionWidth) / (float) photoBitmap.getWidth());
					if (bitmapScale != 1) {
						photoBitmap = Utils.resizedBitmapToScale(photoBitmap, bitmapScale);
					}
					// get(i) reads back the name just added, because exactly one name is added per
					// pass starting at index 0.
					requestData.previewsPathes.add("preview" + i + ".jpg");
					String previewPath = tempFolder.getAbsolutePath()
							+ File.separator
							+ requestData.previewsPathes.get(i);

					try {
						FileOutputStream fos = new FileOutputStream(previewPath);
						photoBitmap.compress(CompressFormat.JPEG, 100, fos);
						fos.close();
						//
						// Create cover image from first preview image (preview0)
						//
						if (i == 0) {
							requestData.coverImagePath = "coverImage."
									+ Settings.getOpacityImageExtension();
							fos = new FileOutputStream(
									tempFolder.getAbsolutePath() + File.separator
											+ requestData.coverImagePath);
							photoBitmap.compress(
									Settings.getOpacityCompressFormat(), 90, fos);
							fos.close();
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Because this check comes first, the pass that handles the third photo exits
					// without checking cancellation.
					if (--maxPreviewImages == 0)
						break;
					if( isCancelled() )
						return requestData.canceled();
				}

				// The share image is a copy of the game's existing cover file, not made from the
				// previews; a failed copy throws into the outer catch.
				requestData.shareImagePath = "shareImage."
						+ Settings.getOpacityImageExtension();
				Utils.copyFile(new File(game.getCoverImagePath()), new File(tempFolder.getAbsolutePath() + File.separator
								+ requestData.shareImagePath));
				
				publishProgress("Preparing...");
				requestData.albumDirectory = game.getAlbumDirectory();
			} catch (Exception e) {
				e.printStackTrace();
				return requestData.failed(e.getMessage());
			}
			return requestData.done();
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			// Runs on the UI thread; the listener is optional.
			if (listener != null)
				listener.onProgress(progress);
		}
		
		@Override
		protected void onPostExecute(UploadedRequestData result) {
			if (listener != null)
				listener.onDone(result);				
		}
		
		@Override
		protected void onCancelled(UploadedRequestData result) {
			// Receives what doInBackground returned and marks it canceled before reporting it.
			if (listener != null)
				listener.onDone(result.canceled());
		}	
	}
	
	/**
	 * upload game async task
	 */
	private class UploadGameAsyncTask extends AsyncTask<UploadedRequestData, String, UploadedRequestData>  {

		private ProgressListener listener;
		
		@Override
		protected UploadedRequestData doInBackground(UploadedRequestData... requests) {
			UploadedRequestData requestData = requests[0];
			Game game = requestData.game;
			try {
				// The listener gets a one-element array here; the upload loop below adds a
				// percentage as a second element.
				publishProgress("Prepearing temp directory");
				//
				// Recreate an empty temp directory
				//
				File tempFolder = getTempFolderFile();
				if (tempFolder.exists()) {
					Utils.deleteRecursive(tempFolder);
				}
				tempFolder.mkdirs();
				//
				// Zip game in temp directory
				//
				publishProgress("Archiving data");
				requestData.gamePath = game.getArchiveName();
				Compress.zipFileAtPath(game.getPath(), tempFolder.getAbsolutePath()
						+ File.separator + requestData.gamePath);

				if (isCancelled())
					return requestData.canceled();
				//
				// Prepare preview images from album (add as many as 3 - indices: 0-1-2)
				//
				publishProgress("Prepearing preview images");
				int maxPreviewImages = 3;
				for (int i = 0; i < game.getAlbum().getReadyPhotos().size(); i++) {
					Photo photo = game.getAlbum().getReadyPhotos().get(i);
					// TODO: use size from settings
					int resolutionWidth = 640;
					int resolutionHeight = 480;
					Bitmap photoBitmap = photo.getImage(resolutionWidth, resolutionHeight).first;
					float bitmapScale = (((float) resolutionWidth) / (float) photoBitmap.getWidth());
					if (bitmapScale != 1) {
						photoBitmap = Utils.resizedBitmapToScale(photoBitmap, bitmapScale);
					}
					requestData.previewsPathes.add("preview" + i + ".jpg");
					String previewPath = tempFolder.getAbsolutePath()
							+ File.separator
							+ requestData.previewsPathes.get(i);

					try {
						FileOutputStream fos = new FileOutputStream(previewPath);
						photoBitmap.compress(CompressFormat.JPEG, 100, fos);
						fos.close();
						//
						// Create cover image from first preview image (preview0)
						//
						if (i == 0) {
							requestData.coverImagePath = "coverImage."
									+ Settings.getOpacityImageExtension();
							fos = new FileOutputStream(
									tempFolder.getAbsolutePath() + File.separator
											+ requestData.coverImagePath);
							photoBitmap.compress(
									Settings.getOpacityCompressFormat(), 90, fos);
							fos.close();
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (--maxPreviewImages == 0)
						break;
					if( isCancelled() )
						return requestData.canceled();
				}

				requestData.shareImagePath = "shareImage."
						+ Settings.getOpacityImageExtension();
				Utils.copyFile(new File(game.getCoverImagePath()), new File(tempFolder.getAbsolutePath() + File.separator
								+ requestData.shareImagePath));
				
				// 
				// Create the s3 client
				//
				if (s3Client == null) {
					ClientConfiguration clientConfiguration = new ClientConfiguration();
					clientConfiguration.setProtocol(Protocol.HTTPS);
					s3Client = new AmazonS3Client(awsCredentials, clientConfiguration);
				}
				publishProgress("Preparing...");
				//
				//  Perform the upload and update the requet data on successful upload
				//
				TransferManager tm = new TransferManager(s3Client);
				requestData.albumDirectory = game.getAlbumDirectory();
				
				// Uploads the temp folder, including subdirectories, with keys prefixed by the
				// album directory.
				MultipleFileUpload uploadDirectory = tm.uploadDirectory(getPublishBucket(),
						requestData.albumDirectory, getTempFolderFile(),
						true);
				
				// TODO: update upload progress handler 
				while (!uploadDirectory.isDone()) {
					String[] progress = { "Uploading...", String.valueOf((int) uploadDirectory.getProgress().getPercentTransferred()) };
					publishProgress(progress);
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if( isCancelled() )
						return requestData.canceled();
				};
				// isDone is also true for failed or canceled transfers, so only Completed counts
				// as success.
				if (uploadDirectory.getState() != Transfer.TransferState.Completed)
					return requestData.failed("Upload failed");
			} catch (Exception e) {
				e.printStackTrace();
				return requestData.failed(e.getMessage());
			}
			return requestData.done();
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			if (listener != null)
				listener.onProgress(progress);
		}
		
		@Override
		protected void onPostExecute(UploadedRequestData result) {
			if (listener != null)
				listener.onDone(result);				
		}
		
		@Override
		protected void onCancelled(UploadedRequestData result) {
			if (listener != null)
				listener.onDone(result.canceled());
		}		
	}

	/*
	 * upload uploaded request data to server
	 */
	private class SubmitUploadAsyncTask extends AsyncTask<UploadedRequestData, Void, UploadedRequestData> {

		private ProgressListener listener;

		@Override
		protected UploadedRequestData doInBackground(UploadedRequestData... requestData) {
			// Sends the request parameters and gets the raw reply string back.
			String result = ConnectionManager.runUploadedRequest(requestData[0].getRequestParams());
			try {
				// On a parse error submitResponse is not set, yet the data is still returned, so
				// the listener must check it.
				requestData[0].submitResponse = new Gson().fromJson(result, UploadResponse.class);
			} catch (JsonParseException e) {
				e.printStackTrace();
			}
			
			Log.e("prepareGameForUpload", "onDone " + result + " " + requestData[0].submitResponse);
			return requestData[0];
		}

		@Override
		protected void onPostExecute(UploadedRequestData result) {
			// Only onDone is called for this task; no progress is published.
			if (listener != null)
				listener.onDone(result);
		}
	}
	
	/**
	 * Rebuilt on every call from the external storage root and a fixed folder name, so every task
	 * shares one folder.
	 */
	private File getTempFolderFile() {
		String publishFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
		publishFolder += File.separator + Params.ALVOVAN_TEMP_FOLDER_NAME;
		File f = new File(publishFolder);
		return f;
	}

	/**
	 * Load from the server publish options (AWS credentials and data)
	 */
	public void loadPublishOptions(Context context) {
		// Does nothing when offline or already loaded; there is no callback, so callers check
		// isPublishOptionsLoaded.
		if( !ConnectionManager.isConnectedToInternet(context) || isPublishOptionsLoaded() )
			return;
		AsyncTask<Object, String, PublishOptionsResponse> task = new AsyncTask<Object, String, PublishOptionsResponse>() {
			@Override
			protected PublishOptionsResponse doInBackground(Object... params) {
				// A null reply means the request failed; returning null makes onPostExecute log
				// the failure.
				String result = ConnectionManager.performSecureGetTo(ConnectionManager.getPublishOptionUrl());
				if (result == null) {
					return null;
				}
				PublishOptionsResponse result1 = null;
				try {
					result1 = new Gson().fromJson(result, PublishOptionsResponse.class);
				} catch (JsonParseException e) {
					e.printStackTrace();
				}
				return result1;
			}
			
			@Override
			protected void onPostExecute(PublishOptionsResponse result) {
				if (result == null) {
					Log.e("UploadCenter", "loadPublishOptions failed");					
				} else {
					// Stored only when parsing succeeded, so a failed load can be retried by
					// calling again.
					poResponse = result;
					Log.e("UploadCenter", "loadPublishOptions: loaded");
				}
			}			
		};
		task.execute((Object[]) null);
	}
	
	public boolean isPublishOptionsLoaded() {
		return poResponse != null;
	}
	
	/**
	 * returns publish options obtained from the server
	 */
	public PublishOptionsResponse getPublishOptions() {
		return poResponse;
	}
	
	/**
	 * return the AWS access key built from the publish options
	 *   
	 */
	public String getAWSKey() {
		if (poResponse == null)
			return null;
		String aws_key = null;
		try {
			// The key is map_key reversed followed by hash, e.g. "abc" and "XY" give "cbaXY"; a
			// missing field throws and the method returns null.
			String key1 = poResponse.data.map_key;
			String key1r = new StringBuilder(key1).reverse().toString();
			String key2 = poResponse.data.hash;
			String key3 = key1r + key2;
			aws_key = new String(key3);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return aws_key;
	}
	
	/*
	 * get AWS bucket name
	 */
	public String getPublishBucket() {
		if (poResponse == null) {
			return null;
		}
		
		String bucket = null;
			
		try {
			// Linear search where the first entry with id "publish_bucket" wins; the result is
			// null if none matches or paths is missing.
			List<PublishOptionsResponse.IDStrTitle> arr = poResponse.data.paths;
			Iterator<IDStrTitle> iter = arr.iterator();
			while (iter.hasNext()) {
				IDStrTitle val = iter.next();
				if (val.id.equals("publish_bucket")) {
					bucket = val.title;
					break;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return bucket;
	}
	
	/**
	 * return the AWS password associated with the logged in account
	 */
	public String getAWSPassword() {
		// Needs a logged-in account; otherwise there is nothing to build the password from.
		if (LoginManager.getInstance() == null
				|| !LoginManager.getInstance().isLoggedIn()) {
			return null;
		}
		String AWSPassword = null;
		try {
			Account account = LoginManager.getInstance().getCurrentAccount();
			// The password is the old token reversed followed by the new token, e.g. "ab" and "CD"
			// give "baCD".
			String aws_key1 = account.getOld_token();
			String aws_key1r = new StringBuilder(aws_key1).reverse().toString();
			String aws_key2 = account.getNew_token();
			AWSPassword = new String(aws_key1r + aws_key2);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return AWSPassword;
	}
	
	/*
	 * create s3 credentials
	 */
	public boolean createS3Credentials() {
		// Credentials are built once; false means the options are not loaded or no one is logged
		// in, and a later call can try again.
		if (awsCredentials != null)
			return true;
		String awskey = getAWSKey();
		String awspassword = getAWSPassword();
		if (awskey == null || awspassword == null) {
			return false;
		}
		awsCredentials = new BasicAWSCredentials(awskey, awspassword);
		return true;
	}
	
	/**
	 * Both callbacks run on the UI thread; onProgress gets a message and, during upload, a
	 * percentage string.
	 */
	public interface ProgressListener {
		public void onProgress(String[] progress);
		public void onDone(UploadedRequestData requestData);
	}
}
