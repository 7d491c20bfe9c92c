/*
 * Shared constants for the app: intent and preference keys, deep-link prefixes, main menu
 * positions, folder names and a few server-related strings.
 */
package com.alvovan.lib.common;

public class Params {

    public static final String LOGOUT_BROADCAST_KEY = "logout_broadcast_key";
    public static final String OPEN_LOGIN_POPOVER_KEY = "open_login_popover";
    public static final String ARTIST_SEARCH_KEY = "ARTIST_SEARCH_KEY";
    public static final String SHOW_NEWS_KEY = "show_news_popover";
    public static final String GAME_STORE_PK = "game_store_pk";
    public static final String GAME_APP_PATH = "game_app_path";
    public static final int MIN_DIGITS_OF_PASSWORD = 6;
    public static final String GET_PROFILE_IMAGE_SUFFIX = "/picture?type=large";
    public static final String FB_GRAPH_API_PREFIX = "http://graph.facebook.com/";

    // app deep link
    public static final String DEEP_LINK_SCHEMA = "it.alvovan";
    /**
     * Each deep-link prefix is the shared scheme followed by a separator, a host segment and a
     * trailing slash, so changing the scheme changes all four prefixes.
     */
    public static final String DEEP_LINK_PLAY_SCHEMA = DEEP_LINK_SCHEMA + "://appstore_popup/";
    public static final String DEEP_LINK_ARTIST_SEARCH_SCHEMA = DEEP_LINK_SCHEMA + "://web_search/";
    public static final String DEEP_MARKET_SEARCH_SCHEMA = DEEP_LINK_SCHEMA + "://market_search/";
    public static final String DEEP_LINK_NEWS_SCHEMA = DEEP_LINK_SCHEMA + "://news/";

    /**
     * Path prefix and host for web links, kept apart from the custom scheme above.
     */
    public static final String DEEP_LINK_HTTP_PATH_PREFIX = "/application";
    public static final String DEEP_LINK_HTTP_HOST = "www.appsite.example";
    public static final String OUTER_LINK_SCHEMA = "safari";


    // main menu
    public static final int MENU_ITEM_CREATOR = 0;
    /**
     * Menu positions run 0 to 3 in order, starting with the creator item above, and each value
     * must stay distinct.
     */
    public static final int MENU_ITEM_MARKET = 1;
    public static final int MENU_ITEM_USER_FEED = 2;
    public static final int MENU_ITEM_USER_PROFILE = 3;

    public static final String MAIN_PACKAGE_NAME="it.alvovan.market";

    /**
     * These two folder names are not final, so any code can reassign them at run time.
     */
    public static String ALVOVAN_FOLDER_NAME = "AlvoVan";
    public static String ALVOVAN_TEMP_FOLDER_NAME = "AlvovanTemp";

    public static final String ALBUM_PREFIX_ON_SERVER = "AndroidGame";

    public static final String NEWS_URL = "news_url";

    public static final String SHARED_PREF_KEY_ACCOUNT = "Account";


}
