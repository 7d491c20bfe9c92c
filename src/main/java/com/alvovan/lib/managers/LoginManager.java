/*
 * Tracks whether a user is signed in and notifies registered listeners of sign-in changes. The
 * account is kept in memory and persisted as JSON under the Account key of ComplexPreferences;
 * getCurrentAccount loads it lazily, and setCurrentAccount writes or removes it. login and logout
 * first check isLoggedIn, then either hand the call to RequestsManager or answer the listener at
 * once. notifyListeners always runs the listener callbacks on the main thread.
 */
package com.alvovan.lib.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import br.com.kots.mob.complex.preferences.ComplexPreferences;

import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.dialogs.LoginDialog;
import com.alvovan.lib.listeners.LoginListener;
import com.alvovan.lib.listeners.LoginStatusListener;
import com.alvovan.lib.repository.model.Account;

import java.util.ArrayList;

public class LoginManager {

    private static LoginManager msInstance = null;
    private final Context mContext;
    private Account mCurrentAccount;
    /**
     * Set true by any non-null account, and false only by setCurrentAccount(null).
     */
    private boolean mIsLoggedIn;
    private ArrayList<LoginStatusListener> mListenerArrayList = new ArrayList<LoginStatusListener>();

    private LoginManager(Context context) {
        this.mContext = context;
    }

    public static LoginManager init(Context context) {
        if (msInstance == null) {
            msInstance = new LoginManager(context);
            return msInstance;
        } else {
            return msInstance;
        }
    }

    public static LoginManager getInstance() {
        return msInstance;
    }

    public Account getCurrentAccount() {

        // Reads storage only while nothing is cached in memory, so after a logout, with no stored
        // account, every call reads storage again.
        if (mCurrentAccount == null) {
            mCurrentAccount = ComplexPreferences
                    .getInstance()
                    .getJsonObject("Account",
                            Account.class);
            if (mCurrentAccount != null) {
                mIsLoggedIn = true;
            }
        }

        return mCurrentAccount;
    }

    /**
     * Passing null is the logout path: it removes the stored account and sets flags asking the
     * social sign-in sessions to be closed and disconnected.
     */
    public void setCurrentAccount(Account account) {
        this.mCurrentAccount = account;
        if (account != null) {
            mIsLoggedIn = true;
            ComplexPreferences
                    .getInstance()
                    .putJsonObject("Account",
                            account, Account.class);
            ComplexPreferences.getInstance().commit();
        } else {
            mIsLoggedIn = false;
            ComplexPreferences
                    .getInstance()
                    .removeObject("Account");
            ComplexPreferences.getInstance().commit();

            // mark to close Facebook session upon logout
            SharedPrefManager
                    .getInstance()
                    .putBoolean(
                            SharedPrefManager.sharedPrefProperty.CLOSE_FACEBOOK_SESSION
                                    .getValue(),
                            true);

            // mark to disconnect from Google plus account upon logout
            SharedPrefManager
                    .getInstance()
                    .putBoolean(
                            SharedPrefManager.sharedPrefProperty.DISCONNECT_FROM_GOOGLE_PLUS
                                    .getValue(),
                            true);

        }

    }

    public boolean isLoggedIn() {
        // True either from the flag or from a stored account found by getCurrentAccount, which
        // then also sets the flag.
        return mIsLoggedIn || getCurrentAccount() != null;
    }

    public void login(String email, String password, LoginListener loginListener) {
        // When already signed in, no request is sent, and the listener, if given, hears
        // alreadyLoggedIn.
        if (!isLoggedIn()) {
            RequestsManager.getInstance().login(email, password, loginListener);
        } else if (loginListener != null) {
            loginListener.alreadyLoggedIn();
        }
    }

    public void logout(LoginListener loginListener) {
        // When already signed out, no request is sent, and the listener, if given, hears
        // alreadyLoggedOut.
        if (isLoggedIn()) {
            RequestsManager.getInstance().logoutRequest(loginListener);
        } else if (loginListener != null) {
            loginListener.alreadyLoggedOut();
        }
    }

    /**
     * The activity must be a BaseActivity, or the cast throws; the dialog becomes its Google
     * connect listener. The boolean arguments are passed on only when at least one is given.
     */
    public void showLoginDialog(FragmentActivity activityContext,
                                boolean... show) {
        LoginDialog loginDialog = new LoginDialog();
        if (show != null && show.length > 0) {
            loginDialog.setEnableFacebookLogin(show);
        }
        ((BaseActivity) activityContext)
                .setGoogleConnectListener(loginDialog);
        loginDialog.show(activityContext.getSupportFragmentManager(),
                "LoginManager");
    }

    public void registerListener(LoginStatusListener listener) {
        // Null and duplicates, judged by equals, are ignored.
        if (listener != null && !mListenerArrayList.contains(listener)) {
            mListenerArrayList.add(listener);
        }
    }

    public void unRegisterListener(LoginStatusListener listener) {
        // Builds a new list without the listener, compared by reference, and swaps it in, so a
        // listener that unregisters from inside onLogin or onLogout does not break the loop in
        // notifyListeners, which keeps iterating the old list.
        ArrayList<LoginStatusListener> tempArrayList = new ArrayList<LoginStatusListener>();
        if (listener != null) {
            // search and remove listener
            for (LoginStatusListener tempListener : mListenerArrayList) {
                if (listener != tempListener) {
                    tempArrayList.add(tempListener);
                }
            }

            mListenerArrayList = tempArrayList;
        }
    }

    public void notifyListeners(final LoginStatusEnum type) {
        // A thread without a looper also differs from the main looper, so every non-main caller is
        // re-posted, and the call then runs again on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) { // listeners work on the UI
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    notifyListeners(type);
                }
            });
            return;
        }
        switch (type) {
            case LOGGED_IN:
                for (LoginStatusListener listener : mListenerArrayList) {
                    listener.onLogin();
                }
                break;
            case LOGGED_OUT:
                for (LoginStatusListener listener : mListenerArrayList) {
                    listener.onLogout();
                }
                break;
        }
    }

    public enum LoginStatusEnum {
        LOGGED_IN, LOGGED_OUT
    }
}
