/*
 * Holds a list of news items and urgent notifications, stores it with ComplexPreferences and tells
 * Observers when something is ready to show. getInstance returns null until initWithContext has
 * run. loadNewsIfNeeded starts a background fetch that merges the stored items, queued
 * notifications and the newest server items, saves the result, and then notifies observers on the
 * UI thread with the item chosen by getNextNew. Callers pass a shown item to removeNew, which
 * deletes it and saves the list. addNotification adds an urgent item at once and queues it so the
 * next fetch keeps it.
 */
package com.alvovan.lib.repository;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import br.com.kots.mob.complex.preferences.ComplexPreferences;

import com.google.gson.Gson;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.server.NewsResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class NewsCenter extends Observable {
    private NewsResponse news;

    private static final String DATA_SET = "DATA_SET_KEY";
    private static final String FIRST_LAUNCH_DATE_KEY = "FIRST_LAUNCH_DATE_KEY";
    private static final String LIST_NEWS_KEY = "LIST_NEWS_KEY";
    /**
     * Both constant names point to the same stored key.
     */
    private static final String LAST_NEWS_DATE_KEY = FIRST_LAUNCH_DATE_KEY;
    private static final String LAST_NEWS_LAUNCH = "LAST_NEWS_LAUNCH";

    /**
     * Epoch seconds when the last fetch started; it is kept in memory only, so each new instance
     * starts at zero.
     */
    private Long lastCheck = 0L;
    private LongOperation longOperation;
    /**
     * Notifications added since the last save; updateNews adds them back into the list, and every
     * save clears this queue.
     */
    private final ArrayList<NewsResponse.New> pendingNotifications = new ArrayList<NewsResponse.New>();

    private static NewsCenter sharedNewsCenter = null;

    SharedPreferences mPrefs;

    public static NewsCenter getInstance() {
        return sharedNewsCenter;
    }

    public static void initWithContext(Context context) {
        sharedNewsCenter = new NewsCenter(context);
    }

    public static boolean exists() {
        return sharedNewsCenter != null;
    }

    private NewsCenter(Context context) {
        // A new instance has no news yet, so this always starts an empty list; stored items are
        // read back only by updateNews.
        if (news == null) {
            news = new NewsResponse();
        }
        if (news.data == null) {
            news.data = new ArrayList<NewsResponse.New>();
        }

        mPrefs = context.getSharedPreferences(context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
    }

    public synchronized NewsResponse.New getNextNew() {
        NewsResponse.New item = null;
        if (news == null || news.data == null) {
            Log.i("NewsCenter", "getNextNew news is null");
            return item;
        }

        boolean sendUrgent = isNotificationInQueue();

        // The launch check runs here and again below, and each call that returns true overwrites
        // the stored launch time.
        if (isMoreThanDayFromLastLaunch()) {
            Log.i("NewsCenter", "getNextNew more 24h");
        } else {
            Log.i("NewsCenter", "getNextNew less 24h");
        }

        // Nothing is returned unless the launch check passes or an urgent item is waiting.
        if (isMoreThanDayFromLastLaunch() || sendUrgent) {
            Date minDate = new Date();
            for (NewsResponse.New each : news.data) {
                if (minDate.after(each.formattedDate)) {
                    if (sendUrgent) {
                        if (each.urgent) {
                            minDate = each.formattedDate;
                        }
                    } else {
                        minDate = each.formattedDate;
                    }
                }
            }

            // Returns the first item in list order, or the first urgent item when any urgent item
            // is queued.
            for (NewsResponse.New each : news.data) {
                if (sendUrgent && !each.urgent)
                    continue;

                item = each;
                break;
            }
        }

        return item;
    }

    public void removeNew(NewsResponse.New item) {
        if (item == null || news == null || news.data == null) {
            Log.e("NewsCenter", "removeNew item or existing news is null");
            return;
        }

        if (item.urgent) {
            Log.e("NewsCenter", "removeNew removing notification :" + item.pub_date);
        } else {
            Log.e("NewsCenter", "removeNew removing new :" + item.pub_date);
        }

        // Saving the whole list afterwards also clears the pending notification queue.
        news.data.remove(item);
        putStoredNews(news);
    }

    public void loadNewsIfNeeded() {
        // Allows only one fetch at a time; onPostExecute sets longOperation back to null, even
        // when the fetch failed.
        if (longOperation != null || !isMoreThanDayFromLastLaunch()) {
            return;
        }

        Long tsLong = System.currentTimeMillis() / 1000;

        // Limits fetches to one per hour per instance: with lastCheck 1000, a call at 4000 is
        // skipped (400 is not above 1000), while a call at 4601 runs.
        if (tsLong - 3600 > lastCheck) {
            lastCheck = tsLong;
            longOperation = new LongOperation();
            longOperation.execute("");
        }
    }

    private class LongOperation extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // Runs on a background thread, and it replaces the news field there.
            updateNews();
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.i("NewsCenter", "NewsCenter onPostExecute notifyObservers");
            setChanged();
            // Observers receive the chosen item, which can be null.
            notifyObservers(getNextNew());
            longOperation = null;
        }
    }

    public void addNotification(String url) {
        if (news == null || news.data == null) {
            Log.i("NewsCenter", "addNotification:NewsCenter system not loaded (news is null)");
            return;
        }

        NewsResponse.New newobject = new NewsResponse.New();
        newobject.formattedDate = new Date();
        newobject.pub_date = null;

        // Marking the item urgent makes getNextNew prefer it and return it even when the launch
        // check fails.
        newobject.urgent = true;
        newobject.url = url;

        news.data.add(newobject);
        // updateNews replaces the list with the stored copy, so the queue is what lets this item
        // survive until the next save.
        pendingNotifications.add(newobject);
        setChanged();
        notifyObservers(newobject);
        Log.i("NewsCenter", "NewsCenter addNotification");
    }

    @SuppressWarnings("deprecation")
    public NewsResponse getNewsJSON() throws IOException {
        String URL = ConnectionManager.addNecesaryParamsToURL("https://news.example/store/api/news/");
        HttpClient httpclient = ConnectionManager.getNewHttpClient();
        HttpGet htget = null;

        try {
            htget = new HttpGet(new URI(URL));
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        HttpResponse response = httpclient.execute(htget);
        StatusLine statusLine = response.getStatusLine();
        // Only a 200 response is parsed; for any other status the body is closed and an
        // IOException carrying the reason phrase is thrown.
        if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            response.getEntity().writeTo(out);
            out.close();

            String responseString = out.toString();
            NewsResponse rsp = new Gson().fromJson(responseString, NewsResponse.class);
            for (NewsResponse.New each : rsp.data) {
                rsp.parseData(each);
            }

            return rsp;
        } else {
            Log.e("NewsCenter", "NewsCenter getNewsJSON HttpStatus bad: " + statusLine.getStatusCode());
            response.getEntity().getContent().close();
            throw new IOException(statusLine.getReasonPhrase());
        }
    }

    public void updateNews() {
        Log.i("NewsCenter", "NewsCenter update news IN");

        // Read before the list is replaced; it is null until putLastNewsDate has stored a date at
        // least once.
        Date lastURLDate = getLastNewsDate();

        news = getStoredNews();
        if (news == null) {
            news = new NewsResponse();
        }
        if (news.data == null) {
            news.data = new ArrayList<NewsResponse.New>();
        }

        // The stored copy does not hold notifications added since the last save, so they are added
        // back here.
        news.data.addAll(pendingNotifications);

        Log.i("NewsCenter", "NewsCenter Initial (load db) news block have " + news.data.size() + " items");

        NewsResponse jsonNews = null;

        try {
            jsonNews = getNewsJSON();
        } catch (IOException e) {
            return;
        }
        Log.i("NewsCenter", "NewsCenter Loaded " + jsonNews.data.size() + " news froms JSON string");

        if (jsonNews != null) {
            Date lastJSONDate = null;

            // Finds the newest date among the fetched items.
            for (NewsResponse.New each : jsonNews.data) {
                if (lastJSONDate == null || lastJSONDate.before(each.formattedDate))
                    lastJSONDate = each.formattedDate;
            }

            for (NewsResponse.New each : jsonNews.data) {
                // This compares references, so an item matches only when it holds the same Date
                // instance chosen above.
                if (each.formattedDate == lastJSONDate) {
                    NewsResponse.New cp = copyNew(each);

                    if (lastURLDate == null) {
                        news.data.add(cp);
                        continue;
                    }

                    // Only items strictly newer than the saved date are added: with a saved date
                    // of 10:00, an 11:00 item is added and a 10:00 item is not.
                    if (lastURLDate.before(cp.formattedDate)) {
                        news.data.add(cp);
                    }
                }
            }
            Log.i("NewsCenter", "NewsCenter News block now have " + news.data.size() + " items");

            // The saved date only ever moves forward.
            if (lastJSONDate != null)
                if ((lastURLDate == null || lastJSONDate.after(lastURLDate)))
                    lastURLDate = lastJSONDate;

            if (lastURLDate != null) putLastNewsDate(lastURLDate);
            // Saving also clears pendingNotifications.
            if (news != null) putStoredNews(news);
        }

    }

    public boolean isMoreThanDayFromLastLaunch() {
        // The first call ever stores the current time and returns true.
        if (mPrefs.getLong(LAST_NEWS_LAUNCH, -1l) < 0) {
            mPrefs.edit().putLong(LAST_NEWS_LAUNCH, System.currentTimeMillis()).commit();
            return true;
        } else {
            long difference = System.currentTimeMillis() - mPrefs.getLong(LAST_NEWS_LAUNCH, -1l);
            // TimeUnit.MILLISECONDS.toMinutes(2) evaluates to 0, so false is returned only when
            // the clock has moved behind the stored time; otherwise the time is rewritten and true
            // is returned.
            if (difference < TimeUnit.MILLISECONDS.toMinutes(2)) {
                return false;
            } else {
                mPrefs.edit().putLong(LAST_NEWS_LAUNCH, System.currentTimeMillis()).commit();
                return true;
            }
        }
    }

    private Date getLastNewsDate() {
        Boolean isDataSet = getDataSet();
        // The date is read only after putLastNewsDate has set the DATA_SET flag; before that, null
        // is returned.
        return (isDataSet != null && isDataSet) ? ComplexPreferences.getInstance().getObject(LAST_NEWS_DATE_KEY, Date.class) : null;
    }

    private void putLastNewsDate(Date value) {
        ComplexPreferences.getInstance().putObject(LAST_NEWS_DATE_KEY, value);
        ComplexPreferences.getInstance().commit();
        setDataSet();
    }

    private Boolean getDataSet() {
        Boolean res = ComplexPreferences.getInstance().getObject(DATA_SET, Boolean.class);
        return res;
    }
    private void setDataSet() {
        ComplexPreferences.getInstance().putObject(DATA_SET, true);
        ComplexPreferences.getInstance().commit();
    }

    private NewsResponse getStoredNews() {
        return ComplexPreferences.getInstance().getObject(LIST_NEWS_KEY, NewsResponse.class);
    }

    private void putStoredNews(NewsResponse value) {
        ComplexPreferences.getInstance().putObject(LIST_NEWS_KEY, value);
        ComplexPreferences.getInstance().commit();
        pendingNotifications.clear();
    }


    private NewsResponse.New copyNew(NewsResponse.New src) {
        NewsResponse.New newobject = new NewsResponse.New();
        newobject.formattedDate = src.formattedDate;
        newobject.pub_date = src.pub_date;
        newobject.urgent = src.urgent;
        newobject.url = src.url;

        return newobject;
    }

    /**
     * True as soon as any item in the list is urgent; false when the list is not loaded.
     */
    private boolean isNotificationInQueue() {
        boolean res = false;
        if (news == null || news.data == null) {
            Log.i("NewsCenter", "isNotificationInQueue: news system not loaded (news is null)");
            return res;
        }

        for (NewsResponse.New each : news.data) {
            if (each.urgent) {
                Log.i("NewsCenter", "isNotificationInQueue: There notification in queue");
                res = true;
                break;
            }
        }
        if (res == false) {
            Log.i("NewsCenter", "isNotificationInQueue: There no notification in queue");
        }
        return res;
    }

    /**
     * Both static helpers do nothing before initWithContext has created the instance.
     */
    public static void staticDeleteObserver(Observer observer) {
        if (sharedNewsCenter != null) {
            sharedNewsCenter.deleteObserver(observer);
        }
    }

    public static void staticAddObserver(Observer observer) {
        if (sharedNewsCenter != null) {
            sharedNewsCenter.addObserver(observer);
        }
    }
}
