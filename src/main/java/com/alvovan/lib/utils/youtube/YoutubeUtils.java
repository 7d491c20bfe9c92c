package com.alvovan.lib.utils.youtube;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the playable stream of a YouTube video: the video info page lists the formats of the video
 * ("fmt_list": "18/640x360/9/0/115,17/176x144/99/1/0,...") and their streams ("url_encoded_fmt_stream_map":
 * "itag=18&url=<encoded url>,itag=17&url=...", each value url-encoded once more inside the page).
 */
public class YoutubeUtils {

	private static final String LOG_TAG = YoutubeUtils.class.getSimpleName();

	public static final String YOUTUBE_VIDEO_INFORMATION_URL = "http://www.youtube.com/get_video_info?&video_id=";

	public static final String QUALITY_LOW = "17";
	public static final String QUALITY_HIGH = "18";

	/** format ids to fall back to, best first */
	private static final int[] FALLBACK_FORMATS = { 37, 22, 18, 17, 13 };

	/**
	 * @return the id of a YouTube page url ("...watch?v=<id>", "youtu.be/<id>", ".../embed/<id>"), or null
	 */
	public static String getYoutubeVideoId(String videoUrl) {
		if (videoUrl == null) {
			return null;
		}
		Uri uri = Uri.parse(videoUrl);
		String id = uri.isHierarchical() ? uri.getQueryParameter("v") : null;
		if (id == null) {
			id = uri.getLastPathSegment();
		}
		return id;
	}

	/**
	 * @return the format to ask for: high quality on wifi, low quality otherwise
	 */
	public static String getYoutubeQuality(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
		if (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI) {
			return QUALITY_HIGH;
		}
		return QUALITY_LOW;
	}

	/**
	 * Reads the video info page and returns the url of the stream in the wanted format.
	 * @param fmtQuality wanted format id
	 * @param fallback take the best lower format when the wanted one is not offered
	 * @return stream url, or null when the video offers no usable format
	 */
	public static String calculateYouTubeUrl(String fmtQuality, boolean fallback, String videoId) throws IOException {
		HttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet(YOUTUBE_VIDEO_INFORMATION_URL + videoId);
		HttpResponse response = client.execute(request);
		String info = EntityUtils.toString(response.getEntity(), "UTF-8");
		return findStreamUrl(info, fmtQuality, fallback);
	}

	static String findStreamUrl(String info, String fmtQuality, boolean fallback) throws IOException {
		Map<String, String> values = parseQuery(info);
		String fmtList = values.get("fmt_list");
		String streamMap = values.get("url_encoded_fmt_stream_map");
		if (fmtList == null || streamMap == null) {
			Log.e(LOG_TAG, "no formats in video info");
			return null;
		}

		List<Format> formats = new ArrayList<Format>();
		for (String format : fmtList.split(",")) {
			formats.add(new Format(format));
		}
		Map<Integer, String> streams = new HashMap<Integer, String>();
		for (String stream : streamMap.split(",")) {
			Map<String, String> streamValues = parseQuery(stream);
			if (streamValues.get("itag") != null && streamValues.get("url") != null) {
				streams.put(Integer.valueOf(streamValues.get("itag")), streamValues.get("url"));
			}
		}

		int wanted = Integer.parseInt(fmtQuality);
		if (formats.contains(new Format(wanted))) {
			return streams.get(wanted);
		}
		if (fallback) {
			for (int id : FALLBACK_FORMATS) {
				if (id < wanted && formats.contains(new Format(id)) && streams.containsKey(id)) {
					return streams.get(id);
				}
			}
		}
		return null;
	}

	private static Map<String, String> parseQuery(String query) throws IOException {
		Map<String, String> values = new HashMap<String, String>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return values;
	}
}
