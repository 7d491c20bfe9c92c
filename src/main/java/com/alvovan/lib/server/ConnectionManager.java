/*
 * Builds URLs for the store server's API and runs HTTP GET and POST requests through Apache
 * HttpClient, returning the response body as a string, or null when the request throws. The
 * asynchronous entry points each start a background thread, call a private runRequest helper that
 * builds the URL and calls performGetTo, then parse the JSON with Gson into Response or
 * DescriptionResponse and pass it to a listener. A play notification that fails or is made offline
 * is counted per key in a SharedPreferences file, and those counts are resent on the next play of
 * the same key. The URL helpers append bundle id and version parameters and, when an account is
 * logged in, its token.
 */
package com.alvovan.lib.server;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StrictMode;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.alvovan.lib.managers.ContentManager;
import com.alvovan.lib.managers.LoginManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class ConnectionManager {

    public static final String LOG_TAG = ConnectionManager.class.getSimpleName(); 

	/**
	 * runRequestGamePlayed, runRequestAlbumDownloadPath and runRequestDescriptionWithPK use this
	 * plain HTTP base; every other URL built here starts from the HTTPS base below.
	 */
	public static final String SERVER_API_BASE_URL = "http://www.server.example/";
	public static final String SECURED_SERVER_API_BASE_URL = "https://www.server.example/";

    public static final String ALBUM_PK_PARAMETER = "album_store_id";
	public static final String ALBUM_UNIQUE_ID_PARAMETER    = "unique_id";
	public static final String BUNDLE_ID_PARAMETER = "bundle_id";
	public static final String VERISON_PARAMETER    = "ver";
	public static final String TOKEN_PARAMETER     = "token";
	public static final String PLAY_DATE_PARAMETER = "play_date";

	public static final String GAME_CONTENT_PARAMETER = "gameContent";
	public static final String GAME_SCORE_PARAMETER   = "gameScore";

	public static final String GAME_SCORE_REPORT = "reports/api/albumScore";

	public static final String LOGIN_API_PATH = "community/api/login/";
	public static final String REGISTER_PATH = "community/register/";
	public static final String RECOVER_PATH = "community/recover/";
	public static final String REQUEST_PUBLISH_OPTIONS = "store/api/publish_options/";
	public static final String REQUEST_UPLOADED = "store/api/uploaded/";
	public static final String FEED_PATH = "games/feed/";
	public static final String MARKET_PATH = "games/";
	public static final String NEWS_PATH = "store/api/news/";
	public static final String PROFILE_PATH = "community/profile/";

	public static final String REQUEST_ALBUM_DESCRIPTION = "community/api/album/";
	/**
	 * Filled by a plain String.replace of "%d" rather than String.format, so the key string goes
	 * in as is and the trailing "$" stays in the URL: key "42" gives "api/album/42/like/$".
	 */
	public static final String LIKE_ALBUM_PATH = "api/album/%d/like/$";

	public static final String REPORT_ALBUM_PLAYED = "reports/api/albumPlayed/";
	public static final String REQUEST_ALBUM_DOWNLOAD_PATH = "store/album_download_path/";

	/**
	 * Mutable; its current value is read each time a URL is built, as the bundle_id parameter.
	 */
	public static String BUNDLE_ID = "it.alvovan.market";

	/**
	 * Stays null until something assigns it, and string concatenation then writes the text "null"
	 * as the ver value.
	 */
	public static String VERSION = null;

	public static boolean loggingEnabled = true;

	public static boolean errorLoggingEnabled = true;

	/**
	 * Set to true only after requestAlbumDescription parses a response, and never reset in this
	 * class.
	 */
	public static boolean isStoreActive = false;

	/**
	 * Both callbacks run on the background worker thread started by requestAlbumDescription, not
	 * on the caller's thread.
	 */
	public interface OnDescriptionListener {
		public void descriptionReceived(DescriptionResponse response);

		public void descriptionNotReceived();
	}

	/**
	 * Has no failure callback, so when requestAlbumDetails gets no response or bad JSON the
	 * listener is never called.
	 */
	public interface OnDetailsListener {
		public void detailsReceived(DescriptionResponse response);
	}

	/**
	 * Sends a play notification. The requests will be stored and retried if connection failed
	 */
	public static void playGameWithPK(final String PK, final Context context) {
		
		if (loggingEnabled) Log.d("ConnectionManager", "playGameWithPK " + PK);
		
		// Start a new thread to avoid running network requests in the UI thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Sends the current play first; if it fails, storePK raises the count before
				// getStoredPK reads it below, so that play is retried once more in the same run.
				playGameWithPKInternal(PK, context);
				
				// Reads the stored count and resets it to zero; each retry that fails is stored
				// again one at a time, so with a count of 2 and both retries failing, the count
				// ends back at 2.
				int storedPKsCount = getStoredPK(PK, context);
				if (loggingEnabled) Log.d("ConnectionManager", "getStoredPK " + storedPKsCount);
				
				// Retry with stored PKs
				for(int i = 0; i < storedPKsCount; ++i) {
					// Try again, we wanted to be sure the PK is counted
					if( !runRequest(PK) ) {
						storePK(PK, context);
					}
				}

			}
		}).start();
	}

	/**
	 * Sends a report about game play and results.
	 */
	public static void gamePlayedWithPK(final String PK, final String gameContent, final String scoreString, final Context context) {
		// Makes a single attempt: a failed score report is neither stored nor retried, and its
		// response is only logged.
		if (loggingEnabled) Log.d("ConnectionManager", "gamePlayedWithPK: " + PK + " content: " + gameContent +  " score: " + scoreString);
		
		// Start a new thread to avoid running network requests in the UI thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				gamePlayedWithPKInternal(PK, gameContent, scoreString, context);
			}
		}).start();
	}
	
	private static void gamePlayedWithPKInternal(final String PK, String content, String score, Context context) {

		@SuppressLint("SimpleDateFormat")
		SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm");
		// The pattern gives the device's local time to the minute, with a literal T and no seconds
		// or time zone.
		final String currentToadyDateFormated = dateFormat.format(new Date());
		String responseStr = runRequestGamePlayed(content, score, currentToadyDateFormated, PK);

        Log.d("ConnectionManager", "gamePlayedWithPKInternal: " + responseStr);
	}

	/**
	 * Runs on a new thread and always ends in exactly one callback unless a listener throws
	 * something other than a NullPointerException.
	 */
	public static void requestAlbumDescription(final String PK, final OnDescriptionListener listener) {

		// Start a new thread to avoid running network requests in the UI thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				String responseStr = runRequestDescriptionWithPK(PK);

				// A null body means performGetTo caught an exception or the response had no
				// entity.
				if (responseStr == null) {
					Log.d("requestAlbumDescription", "requestAlbumDescription response are null");
					listener.descriptionNotReceived();
				} else {
					try {
						DescriptionResponse response = new Gson().fromJson(responseStr, DescriptionResponse.class);
                        // Set before description() is called, so it becomes true even when that
                        // call then throws.
                        isStoreActive = true;
                        if (loggingEnabled) Log.d("requestAlbumDescription", "requestAlbumDescription response " + response.description());
						listener.descriptionReceived(response);
					} catch (JsonParseException ex) {
						if (errorLoggingEnabled) ex.printStackTrace();
						listener.descriptionNotReceived();
					} catch (NullPointerException e) {
						listener.descriptionNotReceived();
					}
				}
			}
		}).start();
	}
	
	public static void requestAlbumDetails(final String PK, final OnDetailsListener listener) {

        // Start a new thread to avoid running network requests in the UI thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                String responseStr = runRequestDescriptionWithPK(PK);

                if (responseStr == null) {
                    Log.d("requestAlbumDetails", "requestAlbumDetails response are null");
                } else {
                    try {
                        // Only JsonParseException is caught, so a NullPointerException from
                        // description() on a missing nested object ends the thread without calling
                        // the listener.
                        DescriptionResponse response = new Gson().fromJson(responseStr, DescriptionResponse.class);

						if (loggingEnabled) Log.d("requestAlbumDetails", "requestAlbumDetails response " + response.description());
						listener.detailsReceived(response);
                    } catch (JsonParseException ex) {
                        if (errorLoggingEnabled) ex.printStackTrace();
                    } 
                }
            }
        }).start();
    }

	public static void requestAlbumDownloadPath(final String albumUniqueId, final OnDownloadPathListener listener) {

		// Start a new thread to avoid running network requests in the UI thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				String responseStr = runRequestAlbumDownloadPath(albumUniqueId);

				if (responseStr == null) {
					Log.d("requestAlbumDownloadPath", "requestAlbumDownloadPath response are null");
				} else {
					try {
						// The body goes into the generic Response, whose result and data fields
						// are the only ones filled.
						Response response = new Gson().fromJson(responseStr, Response.class);

						if (loggingEnabled) Log.d("requestAlbumDownloadPath", "requestAlbumDownloadPath response " + response);
						listener.downloadPathReceived(response);
					} catch (JsonParseException ex) {
						if (errorLoggingEnabled) ex.printStackTrace();
					} 
				}
			}
		}).start();
	}


	public static interface OnDownloadPathListener {
		public void downloadPathReceived(Response response);
	}


	/**
	 * Stores the play without trying the network when no interface reports CONNECTED, so it waits
	 * for the next play of the same key.
	 */
	private static void playGameWithPKInternal(final String PK, Context context) {

		if(isConnectedToInternet(context)) {
			// Try to send the request, if fails save the PK
			if( !runRequest(PK) ) {
				storePK(PK, context);
			}	
		}
		else {
			storePK(PK, context);
		}
	}

	/**
	 * Returns true only when the body parses and has a result other than "fail" in any letter
	 * case, so "success" or any other word counts as success; a null body, bad JSON or a missing
	 * result give false.
	 */
	private static boolean runRequest(String PK) {
		String responseStr = runRequestPlayedWithPK(PK);
		boolean success = false;
		
		if(responseStr == null) {
			if (loggingEnabled) Log.d("ConnectionManager", "Error occurred on PK: " + PK);
		}
		else {
			try {
				Response response = new Gson().fromJson(responseStr, Response.class);

				if (loggingEnabled) Log.d("ConnectionManager", "runRequest " + ((response == null || response.result == null) ? "fail" : response.result));
				success = response != null && response.result != null && !response.result.equalsIgnoreCase(Response.RESULT_FAIL);
			} catch (JsonParseException ex) {
                if (errorLoggingEnabled) ex.printStackTrace();
			}
		}
		
		return success;
	}

	/**
	 * Increments the per-key counter in the private preferences file "ConnectionManagerPKs";
	 * commit writes synchronously, and a missing key starts at 0.
	 */
	private static void storePK(String PK, Context context){
		
		if (loggingEnabled) Log.d("ConnectionManager", "storePK " + PK);
		
		SharedPreferences preferences = context.getSharedPreferences("ConnectionManagerPKs", 0);
		int stored = preferences.getInt(PK, 0);
		
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(PK, stored + 1);
		editor.commit();
	}
	
	/**
	 * Reads and resets in one step, and the reset is committed before any retry is sent.
	 */
	private static int getStoredPK(String PK, Context context) {
		
		if (loggingEnabled) Log.d("ConnectionManager", "getStoredPK " + PK);
		
		SharedPreferences preferences = context.getSharedPreferences("ConnectionManagerPKs", 0);
		int stored = preferences.getInt(PK, 0);
		
		// Reset the count as we are about to use those stored values
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(PK, 0);
		editor.commit();
		
		return stored;
	}
	
	/**
	 * Runs synchronously on the caller's thread and returns the raw body, or null when the request
	 * throws.
	 */
	public static String likeAlbumWithPK(String PK){
		String url = SECURED_SERVER_API_BASE_URL + LIKE_ALBUM_PATH.replace("%d", PK);
		url = tokenizeURL(url);

		Log.d("ConnectionManager", "runRequestLikeAlbumWithPK " + hideToken(url));
		String resonse = performGetTo(url);
		return resonse;
	}

	private static String runRequestPlayedWithPK(String PK) {
		String response = null;

		// A null key returns null, which runRequest treats as a failed request.
		if( PK == null ) {
			return null;
		}
		String url = SECURED_SERVER_API_BASE_URL + REPORT_ALBUM_PLAYED;
		
		//tokenize url 
		url = tokenizeURL(url);
		
		//add the album PK
		url += "&" + ALBUM_PK_PARAMETER + "=" + PK;

		Log.d("ConnectionManager", "runRequestPlayedWithPK " + hideToken(url));
		response = performGetTo(url);

		return response;
	}

	public static String getLoginApiUrl() {
		String url = SECURED_SERVER_API_BASE_URL + LOGIN_API_PATH;
		// The path has no query yet, so this adds "?bundle_id=...&ver=..." without a token.
		return addNecesaryParamsToURL(url);
	}

	public static String getRegisterUrl() {
		String url = SECURED_SERVER_API_BASE_URL + REGISTER_PATH;
		return addNecesaryParamsToURL(url);
	}
	
	public static String getPasswordRecoverUrl() {
		String url = SECURED_SERVER_API_BASE_URL + RECOVER_PATH;
		return addNecesaryParamsToURL(url);
	}

	public static String getPublishOptionUrl() {
		String url = SECURED_SERVER_API_BASE_URL + REQUEST_PUBLISH_OPTIONS;
		return addNecesaryParamsToURL(url);
	}

	public static String getUploadedRequestUrl() {
		String url = SECURED_SERVER_API_BASE_URL + REQUEST_UPLOADED;
		url = addNecesaryParamsToURL(url);
		// Requires a logged-in account, because getCurrentAccount() is used here without the null
		// check that tokenizeURL makes.
		url += "&" + TOKEN_PARAMETER +"=" + LoginManager.getInstance().getCurrentAccount().getToken();
		return url;
	}

	public static String getFeedURL() {
		String url = SECURED_SERVER_API_BASE_URL + FEED_PATH;
		url = tokenizeURL(url);
		return url;
	}
	
	public static String getNewsURL() {
		String url = SECURED_SERVER_API_BASE_URL + NEWS_PATH;
		url = addNecesaryParamsToURL(url);
		return url;
	}
	
	public static String getProfileURL() {
		// The user name goes into the path unencoded and, as in getUploadedRequestUrl, a current
		// account is required.
		String url = SECURED_SERVER_API_BASE_URL + PROFILE_PATH + LoginManager.getInstance().getCurrentAccount().getUserName() + "/";
		url = tokenizeURL(url);
		return url;
	}

	/**
	 * Only content and score are URL-encoded; the date and key are appended as they are.
	 */
	private static String runRequestGamePlayed(String content, String score, String currentDate, String PK) {
		String url = SERVER_API_BASE_URL + GAME_SCORE_REPORT;

		//add the bundle id and version params to the url
		url = addNecesaryParamsToURL(url);

		//add the game content to the url
		url = url + "&" + GAME_CONTENT_PARAMETER + "=" + encodeParam(content);

		//add the score to the url
		url = url + "&" + GAME_SCORE_PARAMETER + "=" + encodeParam(score);

		//add the date to the url
		url = url + "&" + PLAY_DATE_PARAMETER + "=" + currentDate;

		url = url + "&" + ALBUM_PK_PARAMETER + "=" + PK;

		Log.d("ConnectionManager", "runRequestAlbumDownloadPath " + url);
		return performGetTo(url);
	}

	private static String runRequestAlbumDownloadPath(String albumUniqueId) {
		String url = SERVER_API_BASE_URL + REQUEST_ALBUM_DOWNLOAD_PATH;

		//add the bundle id and version params to the url
		url = addNecesaryParamsToURL(url);

		//add the unique_id to the url
		url = url + "&" + ALBUM_UNIQUE_ID_PARAMETER + "=" + albumUniqueId;

		Log.d("ConnectionManager", "runRequestAlbumDownloadPath " + url);
		return performGetTo(url);
	}

	private static String runRequestDescriptionWithPK(String PK) {
		String url = SERVER_API_BASE_URL + REQUEST_ALBUM_DESCRIPTION;
		//add the bundle id and version params to the url
		url = addNecesaryParamsToURL(url);

		//add the album PK
		url += "&" + ALBUM_PK_PARAMETER + "=" + PK + "&" + "light=1";

		Log.d("ConnectionManager", "runRequestDescriptionWithPK " + url);
		return performGetTo(url);
	}

	/**
	 * Sends params as form fields by POST to the uploaded URL, token included, on the caller's
	 * thread.
	 */
	public static String runUploadedRequest(HashMap<String,String> params) {
		String url = getUploadedRequestUrl();

		Log.d("ConnectionManager", "runUploadedRequest " + hideToken(url) 
				+ " params: " + params);
		return performPostTo(url, params);
	}

	/**
	 * Returns true as soon as any network reports CONNECTED; a missing service or a null list
	 * gives false.
	 */
	public static boolean isConnectedToInternet(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Add the app alvovan params to the server request url. use for games request tokenized
	 */
	public static String tokenizeURL(String url) {
		// Always opens the query with "?" and never checks for an existing one, so the URL passed
		// in must have no query: the feed path gives
		// "games/feed/?bundle_id=it.alvovan.market&ver=" plus VERSION, followed by "&token=..."
		// when logged in.
		url += "?" + BUNDLE_ID_PARAMETER + "=" + BUNDLE_ID + "&" + VERISON_PARAMETER + "=" + VERSION;
		
		// The token is added only when both the LoginManager instance and its current account are
		// non-null.
		if (LoginManager.getInstance() != null && LoginManager.getInstance().getCurrentAccount() != null) {
			url = url + "&" + TOKEN_PARAMETER + "="  + LoginManager.getInstance().getCurrentAccount().getToken();
		}
		
		return url;
	}

	/**
	 * Add the necessary params (BUNDLE_ID and VERSION) to the server request url
	 */
	public static String addNecesaryParamsToURL(String url) {
		// Does nothing if "bundle_id" appears anywhere in the URL, so a second call leaves it
		// unchanged; otherwise "&" or "?" is chosen depending on whether a query has already
		// started.
		if (url.indexOf(BUNDLE_ID_PARAMETER) <= -1) {
			//check if there are already params in the url
			if (url.indexOf("?") > -1)
				url = url + "&" + BUNDLE_ID_PARAMETER + "=" + BUNDLE_ID + "&" + VERISON_PARAMETER + "=" + VERSION;
			else {
				url = url + "?" + BUNDLE_ID_PARAMETER + "=" + BUNDLE_ID + "&" + VERISON_PARAMETER + "=" + VERSION;
			}
		}
		return url;
	}

	/**
	 * Add the necessary params BUNDLE_ID to the server request url
	 */
	public static String addNecessaryParamsToURLForWebview(String url) {
		// Same check and separator choice as addNecesaryParamsToURL, but without the version
		// parameter.
		if (url.indexOf(BUNDLE_ID_PARAMETER) <= -1) {
			//check if there are already params in the url
			if (url.indexOf("?") > -1)
				url = url + "&" + BUNDLE_ID_PARAMETER + "=" + BUNDLE_ID;
			else {
				url = url + "?" + BUNDLE_ID_PARAMETER + "=" + BUNDLE_ID;
			}
		}
		return url;
	}

	/**
	 * Hide the token value of a url so it can be logged
	 */
	private static String hideToken(String url) {
		// The regex replaces every "token=" value up to the next "&": "...&token=abc&x=1" becomes
		// "...&token=***&x=1".
		return url == null ? null : url.replaceAll(TOKEN_PARAMETER + "=[^&]*", TOKEN_PARAMETER + "=***");
	}

	/**
	 * Returns null for null, and the callers then append the text "null"; if UTF-8 is unavailable,
	 * the raw value is returned unencoded.
	 */
	private static String encodeParam(String value) {
		if (value == null) return null;
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * Builds a new client for each call with the user agent from ContentManager; any exception
	 * during execution yields null, and the status is only logged, so an error page's body is
	 * still returned.
	 */
	public static String performGetTo(String url) {
		String responseStr = null;

		if (loggingEnabled) Log.d("ConnectionManager", "GET to " + hideToken(url));
		HttpClient httpclient = new DefaultHttpClient();
		String userAgent = ContentManager.getInstance().getUserAgent();
		httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
		HttpGet httpget = new HttpGet(url);
		
		// Execute the request
		HttpResponse response;
		try {
			response = httpclient.execute(httpget);
			Log.i("ConnectionManager", response.getStatusLine().toString());

			// Get hold of the response entity
			HttpEntity entity = response.getEntity();
			
			// If the response does not enclose an entity, there is no need
			// to worry about connection release
			
			if (entity != null) {
				// convertStreamToString already closes the stream in its finally block, so this
				// close is a second close.
				InputStream instream = entity.getContent();
				responseStr = convertStreamToString(instream);
				instream.close();

				if (loggingEnabled) Log.d("ConnectionManager", "Response " + responseStr);
			}
		} catch (Exception e) {
			if (errorLoggingEnabled) {
				Log.e(LOG_TAG, e.toString());
				e.printStackTrace();
			}
		}
		
		return responseStr;
	}
	
	/**
	 * Used instead of performGetTo if we need to reach the secured site
	 */
	public static String performSecureGetTo(String url) {
		// Unlike performGetTo, this client registers only the https scheme on port 443, so an http
		// URL cannot be executed through it.
		String responseStr = null;

		if (loggingEnabled) Log.d("ConnectionManager", "Secure GET to " + hideToken(url));
		
		// Verify host names like a browser
		HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

		// This client only supplies the params shared with the single-connection manager and with
		// the client below, which sends the request.
		DefaultHttpClient client = new DefaultHttpClient();

		SchemeRegistry registry = new SchemeRegistry();
		SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
		socketFactory
				.setHostnameVerifier((X509HostnameVerifier) hostnameVerifier);
		// The socket factory is the shared default instance, so setting its verifier above affects
		// every other user of getSocketFactory(); the HttpsURLConnection default set below is also
		// process-wide.
		registry.register(new Scheme("https", socketFactory, 443));
		SingleClientConnManager mgr = new SingleClientConnManager(
				client.getParams(), registry);
		DefaultHttpClient httpClient = new DefaultHttpClient(mgr,
				client.getParams());

		// Set verifier
		HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);

		// Set default request
		HttpGet httpget = new HttpGet(url);

		// Execute the request
		HttpResponse response;
		try {
			response = httpClient.execute(httpget);
			Log.i("ConnectionManager", response.getStatusLine().toString());

			// Get hold of the response entity
			HttpEntity entity = response.getEntity();

			// If the response does not enclose an entity, there is no need
			// to worry about connection release

			if (entity != null) {
				InputStream instream = entity.getContent();
				responseStr = convertStreamToString(instream);
				instream.close();


				if (loggingEnabled) Log.d("ConnectionManager", "Response " + responseStr);				
			}
		} catch (Exception e) {
			if (errorLoggingEnabled) {
				Log.e(LOG_TAG, e.toString());
				e.printStackTrace();
			}
		}

		return responseStr;
	}

	/**
	 * execute a post request. return the server response string
	 */
	public static String performPostTo(String url, HashMap<String,String> params) {

		// Replaces the calling thread's StrictMode policy with one that permits everything, so the
		// POST can run even on the main thread, and the policy stays in place after this method
		// returns.
		StrictMode.ThreadPolicy policy = new 
				StrictMode.ThreadPolicy.Builder().permitAll().build();

		StrictMode.setThreadPolicy(policy);

		String responseStr = null;

		if (loggingEnabled) Log.d("ConnectionManager", "POST to " + hideToken(url));
		String userAgent = ContentManager.getInstance().getUserAgent();
		HttpClient httpclient = getNewHttpClient();
		httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
		HttpPost httpPost = new HttpPost(url);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		// params must not be null; fields are sent in HashMap iteration order, which is
		// unspecified.
		Iterator iterator = params.keySet().iterator();
		while (iterator.hasNext()) {
			String key = (String)iterator.next();
			nameValuePairs.add(new BasicNameValuePair(key, params.get(key)));
		}

		try {
			// If encoding fails, the request is still sent, but without a body.
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} 

		try {

			// Execute the request
			HttpResponse response;

			response = httpclient.execute(httpPost);
            if (loggingEnabled) Log.i("ConnectionManager", response.getStatusLine().toString());

			// Get hold of the response entity
			HttpEntity entity = response.getEntity();

			// If the response does not enclose an entity, there is no need
			// to worry about connection release

			if (entity != null) {
				InputStream instream = entity.getContent();
				responseStr = convertStreamToString(instream);

				// now you have the string representation of the HTML request

				if (loggingEnabled) Log.d("ConnectionManager", "Response " + responseStr);

				instream.close();
			}

		} catch (Exception e) {

			if (errorLoggingEnabled) e.printStackTrace();

		}

		return responseStr;
	}

	/** 
	 * convert a given stream to string
	 * @return string represent the given stream.
	 */
	public static String convertStreamToString(InputStream is) 
	{
		// Decodes with the platform default charset; readLine drops line terminators and each line
		// gets "\n", so the result ends in a newline, CRLF becomes LF, and an empty stream gives
		// "".
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		
		try 
		{
			while ((line = reader.readLine())!=null) 
			{
				sb.append(line + "\n");
			}
		} catch (IOException e) 
		{
			// After a read error, the text read up to that point is returned.
			if (errorLoggingEnabled) e.printStackTrace();
		} 
		finally 
		{
			try 
			{
				is.close();
			} catch (IOException e) 
			{
				if (errorLoggingEnabled) e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Create a new HttpClient that verifies host names.
	 * @return client
	 */
	public static HttpClient getNewHttpClient() {

		// Any exception while building the keystore, socket factory or registry falls back to a
		// default client with no custom scheme setup.
		DefaultHttpClient ret;

		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with a null stream yields an empty keystore, which is then handed to
			// MySSLSocketFactory.
			trustStore.load(null, null);

			SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			String userAgent = ContentManager.getInstance().getUserAgent();
			params.setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
			// The thread-safe manager allows this client to be shared across threads; http goes to
			// port 80 and https to port 443.
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

			ret = new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			ret = new DefaultHttpClient();
		}

		return ret;
	}
}
