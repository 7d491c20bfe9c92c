/*
 * Holds app-wide content state, namely a cached sticker-pack list, the user profile and the index
 * of the selected sticker pack. It also forwards profile, album-like and sign-in calls to
 * RequestsManager, passing the caller's listener straight through. It is a singleton: init must
 * run before getInstance returns anything but null, and only the first init's context is kept.
 */
package com.alvovan.lib.managers;

import android.content.Context;

import com.alvovan.lib.common.DeviceDataUtils;
import com.alvovan.lib.server.entities.Profile;
import com.alvovan.lib.server.entities.StickerPack;
import com.alvovan.lib.server.listeners.RequestListener;

import java.util.ArrayList;

public class ContentManager {

    private static ContentManager msInstance = null;
    private Context mContext;
    private ArrayList<StickerPack> mStickerPackList;
    private Profile mProfile;
    /**
     * Stays -1 until setSelectedStickerPack is called; nothing here checks it against the list
     * size.
     */
    private int mSelectedStickerPack = -1;

    private ContentManager(Context context) {
        this.mContext = context;
    }

    /**
     * Later calls return the existing instance and drop their context.
     */
    public static ContentManager init(Context context) {
        if (msInstance == null) {
            msInstance = new ContentManager(context);
            return msInstance;
        } else {
            return msInstance;
        }
    }

    public static ContentManager getInstance() {
        return msInstance;
    }

    /**
     * @param StickerPackList
     *            The StickerPackList
     */
    public void setStickerPackList(ArrayList<StickerPack> StickerPackList) {
        mStickerPackList = StickerPackList;
    }

    /**
     * Delivers the cached StickerPackList to the listener, or requests it from the server if none is cached.
     */
    public void getStickerPackList(RequestListener requestListener) {
        // An empty list counts as no cache, so it triggers a server request too; this method does
        // not store the server result, and the cache is filled only through setStickerPackList.
        if (mStickerPackList != null && mStickerPackList.size() > 0) {
            // Served synchronously on the caller's thread, before this method returns.
            requestListener.onRequestSucceed(mStickerPackList);
        } else {
            RequestsManager.getInstance().getStickersPackRequest(
                    requestListener);
        }
    }

    /**
     * @return the mProfile
     */
    public Profile getProfile() {
        return mProfile;
    }

    /**
     * @param profile
     *            the mProfile to set
     */
    public void setProfile(Profile profile) {
        this.mProfile = profile;
    }

    /**
     * Always goes to the server; it neither reads nor writes mProfile.
     */
    public void getProfileFromServer(RequestListener requestListener) {
        RequestsManager.getInstance().getProfileRequest(requestListener);
    }

    public void likeAlbum(RequestListener requestListener, String albumPublicKey) {
        RequestsManager.getInstance().likeAlbumRequest(requestListener,
                albumPublicKey);
    }

    public void unlikeAlbum(RequestListener requestListener,
                            String albumPublicKey) {
        RequestsManager.getInstance().unlikeAlbumRequest(requestListener,
                albumPublicKey);
    }

    public void facebookConnect(String userEmail, String userFbId,
                                String fbToken, String fbFirstName, String fbLastName,
                                String fbGender, String fbBirthDate,
                                RequestListener requestListener) {
        // All arguments go unchanged and in order to RequestsManager; the result only reaches the
        // listener.
        RequestsManager.getInstance().facebookConnectRequest(userEmail,
                userFbId, fbToken, fbFirstName, fbLastName, fbGender,
                fbBirthDate, requestListener);
    }

    public String getUserAgent() {
        // Built from the context passed to the first init.
        return DeviceDataUtils.getUserAgent(mContext);
    }

    /**
     * @return the mSelectedStickerPack
     */
    public int getSelectedStickerPack() {
        return mSelectedStickerPack;
    }

    /**
     * @param selectedStickerPack
     *            the mSelectedStickerPack to set
     */
    public void setSelectedStickerPack(int selectedStickerPack) {
        this.mSelectedStickerPack = selectedStickerPack;
    }
}
