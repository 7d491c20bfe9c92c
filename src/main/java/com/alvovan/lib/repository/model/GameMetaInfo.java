/*
 * Holds one store album's purchase and display data and drives its download and its share-image
 * fetch. initiateDownload chains three steps: an album-details request fills in author, product id
 * and share image URL, then a download-path request made with that product id sets filePath, then
 * downloadAlbum passes this object to the Repository. getShareImageBitmap returns the cached
 * bitmap once loaded; otherwise it starts the loading task, which fetches shareImage over HTTP and
 * decodes it into shareImageBitmap. Observers are notified as the image URL is set and as the load
 * ends.
 */
package com.alvovan.lib.repository.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.StateObservable;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.server.DescriptionResponse;
import com.alvovan.lib.server.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class GameMetaInfo extends StateObservable {

	@Expose
	public String filePath;
	@Expose
	public String productId;
	@Expose
	public String transactionId;
	@Expose
	public String storePk;
	@Expose
	public String authorId;
	@Expose
	public String overridenTitle;
	@Expose
	public String overridenSubject;
	@Expose	
	public String overridenBody;
	@Expose
	public Integer likes_count;
	@Expose
	public Integer rank;
	@Expose
	public boolean is_free;
	@Expose
	public boolean is_public;
	@Expose
	public float price;
	@Expose
	public Integer play_count;
	@Expose
	public String shareImage;
	/**
	 * Filled only by the loading task and returned by getShareImageBitmap once isLoaded reports
	 * true.
	 */
	private Bitmap shareImageBitmap;
	

	@Override
	public String toString() {
		return super.toString() + "[" + filePath + ", " + productId + ", "
				+ transactionId + ", " + storePk + ", " + authorId + "]";
	}
	
	/**
	 * Gives transactionId a fixed literal; every other field stays at its default until details
	 * arrive.
	 */
	public GameMetaInfo(String storePk) {
		this.storePk = storePk;
		this.transactionId = "transactionId";
	}
	
	/**
	 * Copies only the identifier and text fields; counts, rank, price, the free and public flags
	 * and the share image are left at their defaults.
	 */
	public GameMetaInfo(GameMetaInfo old) {
		this.filePath = old.filePath;
		this.productId = old.productId;
		this.transactionId = old.transactionId;
		this.storePk = old.storePk;
		this.authorId = old.authorId;
		this.overridenTitle = old.overridenTitle;
		this.overridenSubject = old.overridenSubject;
		this.overridenBody = old.overridenBody;
	}
	
	public GameMetaInfo() {
	}
	
	public void initiateDownload() {
		Log.d("GameMetaInfo", "initiateDownload");
		// The path request is made inside this callback because it reads productId, which is only
		// set here; calling it earlier would send the old or null id.
		ConnectionManager.requestAlbumDetails(storePk, new ConnectionManager.OnDetailsListener() {
			
			@Override
			public void detailsReceived(DescriptionResponse result) {
				setAuthorId(result.data.album.fields.author.user_pk
						.toString());
				setProductId(result.data.album.fields.unique_id);
				setShareImage(result.data.album.fields.share_image);
				requestDownloadPath();
			}
		});
	}
	
	/**
	 * A null shareImage is the sign that details were never fetched, so once any details response
	 * has set the URL later calls send no request.
	 */
	public void requestAlbumDetails() {
		if (shareImage == null) {
			ConnectionManager.requestAlbumDetails(storePk, new ConnectionManager.OnDetailsListener() {
				
				@Override
				public void detailsReceived(DescriptionResponse result) {				
					setAuthorId(result.data.album.fields.author.user_pk.toString());
					setProductId(result.data.album.fields.unique_id);
					setRank(result.data.rank);
					setPlayCount(result.data.play_count);
					setIsFree(result.data.is_free);
					setPrice(result.data.price);
					setLikesCount(result.data.likes_count);
					setShareImage(result.data.album.fields.share_image);
				}
			});
		}
	}
	
	private void requestDownloadPath() {
		// A result of "fail" only logs its data; any other result is taken as a path and triggers
		// downloadAlbum.
		ConnectionManager.requestAlbumDownloadPath(productId, new ConnectionManager.OnDownloadPathListener() {

			@Override
			public void downloadPathReceived(Response result) {
				if (!result.result.equals("fail")) {
					setDownloadPath(result.data);
					downloadAlbum();
				}
				else {
					Log.e("GameMetaInfo", "Failed response " + result.data);
				}
			}
		});
	}
	
	public void setDownloadPath(String path) {
		filePath = path;
	}
	
	public void setAuthorId(String id) {
		authorId = id;
	}
	
	public void setProductId(String id) {
		productId = id;
	}
	
	public void setRank(Integer rank) {
		this.rank = rank;
	}

	public void setIsFree(boolean is_free) {
		this.is_free = is_free;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public void setPlayCount(Integer play_count) {
		this.play_count = play_count;
	}
	
	public void setLikesCount(Integer likes_count) {
		this.likes_count = likes_count;
	}

	public void setIsPublic(boolean is_public) {
		this.is_public = is_public;
	}
	
	public void setShareImage(String url) {
		Log.d("GameMetaInfo", "setShareImage " + url);
		notifyObservers();
		shareImage = url;
	}

	/**
	 * Returns null on every call until the bitmap has loaded; that call also starts the load and
	 * registers the Repository, if one exists, as an observer so it hears when the bitmap becomes
	 * available.
	 */
	public Bitmap getShareImageBitmap() {
		Log.d("GameMetaInfo", "getShareImageBitmap " + isLoaded());
		if (isLoaded()) {
			return shareImageBitmap;
		}
		prepareAsync();
		Repository repository = Repository.getInstance();
		if (repository != null) {
			addObserver(repository);
		}
		return null;
	}
	
	public void downloadAlbum() {
		Log.d("GameMetaInfo", "downloadAlbum " + filePath);
		// A null path or the "Invalid Transaction Id" marker string means there is nothing to
		// fetch, so no download is queued.
		if (filePath != null && !"Invalid Transaction Id".equals(filePath)) {
			Repository.getInstance().addDownload(this);
		}
	}
	
	@Override
	protected LoadingTask createLoadingTask() {
		LoadingTask lt = new LoadingTask(this) {
			@Override
			protected State doInBackground(Void... arg0) {
				// Lowers the priority of the thread running the image fetch.
				android.os.Process.setThreadPriority(9);
				// download the image
				try {
					URL url = new URL(shareImage);
					try {
						Log.d("GameMetaInfo", "ShareImage before image load ");
						
						HttpURLConnection connection = (HttpURLConnection)url.openConnection();
						connection.setDoInput(true);
						connection.connect();
						InputStream input = connection.getInputStream();
						Bitmap shareImage = BitmapFactory.decodeStream(input);

						shareImageBitmap = shareImage;
						
						Log.d("GameMetaInfo", "ShareImage notifyObservers " + GameMetaInfo.this.isLoaded());
						
						GameMetaInfo.this.notifyObservers();
						return State.LOADED;

					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
				// Reached when the URL is malformed or the connection or read throws;
				// shareImageBitmap is then left unchanged.
				return State.LOADING_FAILED;

			}

			@Override
			protected void onPostExecute(State state) {
				super.onPostExecute(state);
				Log.i("GameMetaInfo", "onPostExecute notifyObservers");
				// Marks the object changed before notifying, so observers hear the final state
				// whether the load succeeded or failed.
				setChanged();
				GameMetaInfo.this.notifyObservers();
			}
		};

		return lt;
	}
}
