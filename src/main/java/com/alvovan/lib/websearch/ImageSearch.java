package com.alvovan.lib.websearch;

import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import xmlwise.XmlElement;
import xmlwise.XmlParseException;
import xmlwise.Xmlwise;

/**
 * Asks the image search server for pictures that match a text.
 * The server answers in XML: {@code <images><image url="..." thumbnail="..."/>...</images>}
 */
public class ImageSearch {

	public static final String SEARCH_URL = "http://www.server.example/images/search";
	public static final int PAGE_SIZE = 20;
	private static final int TIMEOUT = 30000;

	/**
	 * @param query  the text to search for
	 * @param offset how many results were already shown
	 * @return pairs of (full size image URL, thumbnail URL)
	 */
	public static List<Pair<String, String>> search(String query, int offset) throws XmlParseException, IOException {
		URL url = new URL(SEARCH_URL + "?q=" + URLEncoder.encode(query, "UTF-8") + "&offset=" + offset + "&count="
				+ PAGE_SIZE);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		String xml;
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("Search server answered " + connection.getResponseCode());
			}
			xml = read(connection.getInputStream());
		} finally {
			connection.disconnect();
		}

		List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
		XmlElement images = Xmlwise.createXml(xml);
		for (XmlElement image : images.get("image")) {
			result.add(new Pair<String, String>(image.getAttribute("url"), image.getAttribute("thumbnail")));
		}
		return result;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
