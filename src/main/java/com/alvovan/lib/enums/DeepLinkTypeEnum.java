/*
 * Pairs each deep-link action keyword with the fully qualified name of the activity class meant to
 * handle it, and turns an incoming action string back into its constant. Callers can read the
 * keyword with getValue and the target activity name with getDestinationClass. NON_DEEPLINK, whose
 * keyword and class are both empty, is the result for any action that is not recognised.
 */
package com.alvovan.lib.enums;

public enum DeepLinkTypeEnum {

    /**
     * fromString never tests this constant directly, so an empty action reaches it only through
     * the fallback.
     */
    NON_DEEPLINK("", ""),
    PROFILE("profile", "it.alvovan.attsa.travelpuz.MainActivity"),
    ALBUM("album", "it.alvovan.attsa.travelpuz.MainActivity"),
    CREATION_PACK("creation_pack", "it.alvovan.attsa.travelpuz.ArtistActivity"),
    EDIT_IMAGE("edit_image", "it.alvovan.attsa.travelpuz.ArtistActivity"),
    LOGIN("login", "it.alvovan.attsa.travelpuz.MainActivity"),
    LOGOUT("logout", "it.alvovan.attsa.travelpuz.MainActivity"),
    PLAY("play", "it.alvovan.attsa.travelpuz.MainActivity"),
    NEWS("news", "it.alvovan.attsa.travelpuz.MainActivity"),
    APPSTORE_POPUP("appstore_popup", "it.alvovan.attsa.travelpuz.MainActivity"),
    MARKET_SEARCH("market_search", "it.alvovan.attsa.travelpuz.ArtistActivity"),
    WEB_SEARCH("web_search", "it.alvovan.attsa.travelpuz.ArtistActivity");

    private final String mDeepLinkType;
    /**
     * The destination is kept as a class-name string, not a Class object, so nothing checks that
     * the activity exists until a caller resolves the name.
     */
    private final String mDestinationClass;

    private DeepLinkTypeEnum(String deepLinkType, String destinationClass) {
        mDeepLinkType = deepLinkType;
        mDestinationClass = destinationClass;
    }

    public String getValue() {
        return mDeepLinkType;
    }

    public String getDestinationClass() {
        return mDestinationClass;
    }

    /**
     * Compares the action with each keyword in turn using equals, which is exact and
     * case-sensitive: "play" gives PLAY, but "Play" gives NON_DEEPLINK. The keywords are all
     * distinct, so the order of the tests does not change the result. A null action throws
     * NullPointerException, because equals is called on it.
     */
    public static DeepLinkTypeEnum fromString(String action) {
        return action.equals(DeepLinkTypeEnum.PROFILE.getValue()) ? PROFILE :
        action.equals(DeepLinkTypeEnum.ALBUM.getValue()) ? ALBUM :
                action.equals(CREATION_PACK.getValue()) ? CREATION_PACK :
                        action.equals(NEWS.getValue()) ? NEWS :
                                action.equals(MARKET_SEARCH.getValue()) ? MARKET_SEARCH :
                                        action.equals(EDIT_IMAGE.getValue()) ? EDIT_IMAGE :
                                                action.equals(WEB_SEARCH.getValue()) ? WEB_SEARCH :
                                                        action.equals(APPSTORE_POPUP.getValue()) ? APPSTORE_POPUP :
                                                                action.equals(LOGIN.getValue()) ? LOGIN :
                                                                        action.equals(LOGOUT.getValue()) ? LOGOUT :
                                                                                action.equals(PLAY.getValue()) ? PLAY :
                                                        //fallback option
                                                        NON_DEEPLINK;
    }
}
