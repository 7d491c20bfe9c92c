/*
 * Gson target for the news list; each item's pub_date text is turned into formattedDate by
 * parseData, which the caller must invoke item by item.
 */
package com.alvovan.lib.server;

import com.google.gson.annotations.Expose;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NewsResponse {

	@Expose
	public List<New> data;
	
    public static class New {
		@Expose
		public Date formattedDate;
		
		public String pub_date;
		
		@Expose
		public boolean urgent;
		
		@Expose
		public String url;
    }
    
    public void parseData(New newsData) {
		try {
			// kk reads hours 1 to 24; text that does not match leaves formattedDate null, but a
			// null pub_date throws NullPointerException, which is not caught.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.ENGLISH);
			newsData.formattedDate = df.parse(newsData.pub_date);
		} catch (ParseException e) {
			newsData.formattedDate = null;
		}
    }
}
