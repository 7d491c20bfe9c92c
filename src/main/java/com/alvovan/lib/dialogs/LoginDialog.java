/*
 * Shows a login dialog that signs the user in one of three ways: a username and password, a
 * Facebook session, or the host activity's Google API client. The password path validates the two
 * fields, shows the progress layout and runs LoginManager.login on a serial background task; that
 * task's listener then hides the progress and either dismisses the dialog or shows a toast.
 * Facebook sign-in is driven by UiLifecycleHelper, which must receive each lifecycle call. Its
 * status callback and onActivityResult both feed onSessionStateChange, which fetches the /me
 * profile into the mFb fields and passes them to ContentManager.facebookConnect. Google sign-in
 * starts from its button by reconnecting the activity's client, and onGoogleSignIn forwards the
 * person and email to RequestsManager. On resume, flags in SharedPrefManager decide whether to
 * close the Facebook session or disconnect Google, and each flag is cleared once acted on.
 */
package com.alvovan.lib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;
import com.alvovan.lib.R;
import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.artist.utils.AsyncTask;
import com.alvovan.lib.common.Params;
import com.alvovan.lib.listeners.GoogleConnectListener;
import com.alvovan.lib.listeners.LoginListener;
import com.alvovan.lib.managers.ContentManager;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.managers.SharedPrefManager;
import com.alvovan.lib.managers.SharedPrefManager.sharedPrefProperty;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.server.listeners.RequestListener;
import com.alvovan.lib.utils.UiUtils;
import com.alvovan.lib.views.popups.BasePopup;
import com.alvovan.lib.views.popups.BasePopup.PopupListener;
import com.alvovan.lib.views.popups.NewsPopup;

import java.util.Arrays;

/**
 * Hosts all the sign-in paths; the host activity must be a BaseActivity, since onCreate, the
 * Google button and the popups all cast getActivity to it.
 */
public class LoginDialog extends DialogFragment implements OnClickListener,
        GoogleConnectListener {

    /**
     * Tag for every log line here; it holds the simple name of LoginManager, not of this class.
     */
    public static final String LOG_TAG = LoginManager.class.getSimpleName();

    private Button mLoginBtn;
    private Button mForgotPasswordBtn;
    private Button mJoinBtn;
    private View mRootView;
    private EditText mUsernameEditText;
    private EditText mPasswordEditText;
    protected Typeface mTypeface;
    private LinearLayout mProgressBarLayout;
    // for facebook login, the returned variables from FB
    private String mFbToken;
    private String mFbUserId;
    private String mFbUserEmail;
    private String mFbUserFirstName;
    private String mFbUserLastName;
    private String mFbUserGender;
    private String mFbUserBirthDate;
    /**
     * Relays this fragment's lifecycle and activity results to the Facebook SDK; it is created in
     * onCreate and used by each lifecycle override below, so it must exist before any of them
     * runs.
     */
    private UiLifecycleHelper mUiLifecycleHelper;
    /**
     * Read only by setFacebookLoginBtn when the views are built, so setEnableFacebookLogin takes
     * effect only if called before onCreateDialog.
     */
    private boolean mEnableFacebookLogin = true;
    private TextView mOrTextView;
    /**
     * Cached from the host activity in onCreate and used by the Google disconnect on resume; the
     * sign-in click reads the client from the activity afresh instead.
     */
    private GoogleApiClient mGoogleApiClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded from the app assets, so the file must exist there or createFromAsset throws; it
        // is used to style the popups opened from this dialog.
        mTypeface = Typeface.createFromAsset(getActivity().getAssets(), "font.ttf");
        // For making the Facebook connection
        mUiLifecycleHelper = new UiLifecycleHelper(getActivity(), callback);
        // Passing the saved state lets the helper restore a Facebook session after the fragment is
        // recreated.
        mUiLifecycleHelper.onCreate(savedInstanceState);
        // The cast fails with a ClassCastException for any host that is not a BaseActivity.
        mGoogleApiClient = ((BaseActivity) getActivity())
                .getGoogleApiClient();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent because the dialog window, not a view group, hosts the layout.
        mRootView = inflater.inflate(R.layout.login_dialog_layout, null);
        setViews();
        builder.setView(mRootView);
        final AlertDialog dialog = builder.create();
        // Zero spacing removes the AlertDialog's default padding around the custom view.
        dialog.setView(mRootView, 0, 0, 0, 0);
        return dialog;
    }

    /**
     * Set all layout views
     */
    private void setViews() {
        // Every id looked up here must exist in the layout; a missing one gives null and a
        // NullPointerException when its listener or visibility is set.
        mUsernameEditText = (EditText) mRootView.findViewById(R.id.loginUserName);
        mPasswordEditText = (EditText) mRootView.findViewById(R.id.loginPassword);
        mLoginBtn = (Button) mRootView.findViewById(R.id.loginBtn);
        mJoinBtn = (Button) mRootView.findViewById(R.id.joinBtn);
        mForgotPasswordBtn = (Button) mRootView.findViewById(R.id.forgotPasswordBtn);
        mLoginBtn.setOnClickListener(this);
        mJoinBtn.setOnClickListener(this);
        mForgotPasswordBtn.setOnClickListener(this);
        mProgressBarLayout = (LinearLayout) mRootView.findViewById(R.id.progressBarLayout);
        mOrTextView = (TextView) mRootView.findViewById(R.id.orTextView);
        // Must run after mOrTextView is found, since it shows or hides that text together with the
        // Facebook button.
        setFacebookLoginBtn();

        // google plus sign in button
        mRootView.findViewById(R.id.googleSignInButton).setOnClickListener(this);

        // Called last, after mPasswordEditText has been found.
        setCallingLoginWhenDone();
    }

    /**
     * login when click OK button on keyboard, when edittext on focus.
     */
    private void setCallingLoginWhenDone() {
        mPasswordEditText.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL covers the hardware Enter key as well as the keyboard's Done action, so
                // either one submits.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_NULL) {
                    // Exceptions from login are reported to Crashlytics instead of escaping the
                    // editor callback.
                    try {
                        Log.e("onEditorAction", "trying to login");
                        login();
                    } catch (Exception ex) {
                        Crashlytics.logException(ex);
                    }
                }
                // Returning false leaves the action unconsumed, so the keyboard keeps its default
                // handling of it.
                return false;
            }
        });
    }

    /**
     * Set facebook login button
     */
    private void setFacebookLoginBtn() {
        LoginButton authButton = (LoginButton) mRootView.findViewById(R.id.authButton);
        if (mEnableFacebookLogin) {
            mOrTextView.setVisibility(View.VISIBLE);
            authButton.setVisibility(View.VISIBLE);
            // Routes the Facebook login activity's result back to this fragment's onActivityResult
            // rather than to the activity's.
            authButton.setFragment(this);
            // The email and birthday read permissions are what let getUserData later fill
            // mFbUserEmail and mFbUserBirthDate.
            authButton.setReadPermissions(Arrays.asList("email", "user_birthday"));

        } else {
            mOrTextView.setVisibility(View.GONE);
            authButton.setVisibility(View.GONE);
            // when the server is not supporting
            // fb login - close the session in case a session was opened before
            Session session = Session.getActiveSession();
            // Runs each time the views are built while Facebook login is off, so a session opened
            // before does not stay open.
            session.closeAndClearTokenInformation();
        }
    }

    /**
     * login with user name and password
     */
    private void login() {
        String userName = mUsernameEditText.getText().toString();
        String password = mPasswordEditText.getText().toString();

        // Invalid input only shows a toast; the progress layout stays hidden and no request is
        // made.
        if (validUserNameAndPassword(userName, password)) {
            Log.d(LOG_TAG, "Login process starts");
            if (mProgressBarLayout != null) {
                mProgressBarLayout.setVisibility(View.VISIBLE);
            }
            // Progress is shown before the request, so it stays visible until one of the listener
            // callbacks hides it.
            loginWithUserNameAndPassword(userName, password);
        } else {
            showToast(getActivity().getResources().getString(
                    R.string.missingOrInvalidParameters), Toast.LENGTH_SHORT);
        }
    }

    /**
     * send request to the server to login with username and password
     *
     * @param userName - alvoVan username
     * @param password - alvoVan password
     */
    private void loginWithUserNameAndPassword(final String userName, final String password) {
        // Runs LoginManager.login off the UI thread; the listener's UI work goes through post and
        // runOnUiThread, so it does not depend on which thread calls back.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                LoginManager.getInstance().login(userName, password, getLoginListener());
                return null;
            }
        };
        // The serial executor queues repeated submissions, so two quick Done presses run their
        // login calls one after the other, not at the same time.
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
    }

    /**
     * listener for when user login with username/password:
     * on success hides the progress bar and dismisses the dialog,
     * on failure hides the progress bar and shows an error toast
     * @return LoginListener
     */
    private LoginListener getLoginListener() {
        return new LoginListener() {

            @Override
            public void onRequestSucceed(Object object) {
                // isAdded is checked before each UI step because the response can arrive after the
                // dialog has been dismissed or its activity destroyed.
                if (isAdded()){   // can't do anything with the UI until the fragment is attached
                    hideProgressBarLayout();
                    dismiss();
                }
            }

            @Override
            public void onRequestFailed(String errorMessage) {
                if (isAdded()){    // can't do anything with the UI until the fragment is attached
                    hideProgressBarLayout();
                    showToast(getString(R.string.loginError) + ": " + errorMessage,
                            Toast.LENGTH_SHORT);
                    Log.e(LOG_TAG, getString(R.string.loginError) + ": " + errorMessage);
                }
            }

            @Override
            public void onRequestGetsVolleyError(VolleyError error) {
                if (isAdded()) {   // can't do anything with the UI until the fragment is attached
                    hideProgressBarLayout();
                    showToast(getString(R.string.loginError) + ": " + error.toString(),
                            Toast.LENGTH_SHORT);
                    Log.e(LOG_TAG, getString(R.string.loginError) + ": " + error.toString());
                }
            }

            @Override
            public void alreadyLoggedOut() {
            }

            @Override
            public void alreadyLoggedIn() {
                // The message and activity are resolved before posting, so the Runnable only has
                // to show the toast.
                final String message = getResources().getString(R.string.already_logged_in);
                final Context activity = getActivity();
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        };
    }

    /**
     * show toast with the given text and length
     * @param text(String)
     * @param length (Int)
     */
    private void showToast(final String text, final int length) {
        // When the fragment is detached the toast is dropped, since getActivity would return null.
        if (isAdded()){     // can't do anything with the UI until the fragment is attached
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(getActivity(), text, length).show();
                }
            });
        }
    }

    /**
     * hide progressBarLayout
     */
    private void hideProgressBarLayout() {
        if (mProgressBarLayout != null){
            // Posting to the view's queue makes the visibility change run on the UI thread,
            // whatever thread the callback runs on.
            mProgressBarLayout.post(new Runnable() {

                @Override
                public void run ()
                {
                    mProgressBarLayout.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * check if the userName and password are valid
     * @param userName - username
     * @param password - password
     * @return boolean
     */
    private static boolean validUserNameAndPassword(String userName, String password) {
        // Valid only when both fields are non-empty and the password has at least
        // Params.MIN_DIGITS_OF_PASSWORD characters. For example, an empty username fails whatever
        // the password is, and so does a password one character shorter than that minimum; the
        // username's content is not checked further.
        return (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password) || password.length() < Params.MIN_DIGITS_OF_PASSWORD) ? false
                : true;
    }

    /**
     * this method shows the popup according to the url - register/forget password
     * @param url
     * @param heading
     * @return boolean (true if there is a network connection and the popup was shown)
     */
    public boolean showPopup(String url, String heading) {
        // Opens the page in a NewsPopup over the activity only when online; offline it shows a
        // toast and returns false without creating the popup.
        boolean popupShown = false;
        if (ConnectionManager.isConnectedToInternet(getActivity())) {
            NewsPopup popup = setupNewsPopup();
            popup.setHeading(heading);
            popup.showWithURL(url, getActivity());
            popupShown = true;
        } else {
            Toast.makeText(getActivity(),
                    getResources().getString(R.string.no_network_connection_toast),
                    Toast.LENGTH_SHORT).show();
        }
        return popupShown;
    }

    /**
     * setup news popup
     * @return the popup, added to the activity's parent view
     */
    private NewsPopup setupNewsPopup() {
        // The popup is attached to the BaseActivity's parentView at full width and height, so it
        // covers that view.
        final ViewGroup parentView = ((BaseActivity) getActivity())
                .parentView();
        NewsPopup twForgetPassword = new NewsPopup(getActivity(), null);
        twForgetPassword.prepare();
        UiUtils.setTypefaceToAllObject(twForgetPassword, mTypeface);
        parentView.addView(twForgetPassword, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Removing the popup when it disappears keeps the parent view from piling up old popups
        // across repeated opens.
        twForgetPassword.setListener(new PopupListener() {

            @Override
            public void popupDidDisappear(BasePopup popup) {
                parentView.removeView(popup);
            }

            @Override
            public void popupDidAppear(BasePopup popup) {
            }
        });
        return twForgetPassword;
    }


    @Override
    public void onClick(View v) {
        // login button is clicked
        if (v.getId() == R.id.loginBtn) {
            // Same path as the keyboard Done action, but without the Crashlytics guard.
            login();
        }
        else if (v.getId() == R.id.joinBtn) {
            // The dialog is closed and the keyboard hidden before the register page opens in a
            // popup on the activity's own view.
            dismiss();
            UiUtils.hideKeyboard(getActivity(), mUsernameEditText);
            showPopup(ConnectionManager.getRegisterUrl(), getResources().getString(
                    R.string.register));

        }
        else if (v.getId() == R.id.forgotPasswordBtn) {
            super.dismiss();
            dismiss();
            UiUtils.hideKeyboard(getActivity(), mUsernameEditText);
            showPopup(ConnectionManager.getPasswordRecoverUrl(), getResources().getString(
                    R.string.forget_password));

        }

        // Starts a new attempt only when the client is not already connecting; disconnecting first
        // forces a fresh connect, and setSignInClicked marks on the activity that the user started
        // this sign-in.
        if (v.getId() == R.id.googleSignInButton) {
            // Start sign in only if not already connecting
            if (!((BaseActivity) getActivity()).getGoogleApiClient().isConnecting()) {
                ((BaseActivity) getActivity())
                        .getGoogleApiClient().disconnect();
                ((BaseActivity) getActivity())
                        .getGoogleApiClient().connect();
                ((BaseActivity) getActivity())
                        .setSignInClicked(true);
            }

        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Each lifecycle override calls super and then forwards the same call to UiLifecycleHelper
        // so the Facebook SDK can track the session.
        mUiLifecycleHelper.onResume();
        // Both checks run on each resume, so a logout flagged in the preferences takes effect the
        // next time this dialog comes back to the front.
        closeFacebookSessionAfterUserLoggedOut();
        disconnectFromGooglePlusAfterUserLoggedOut();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the Facebook login activity's result to the SDK before the session is inspected
        // below.
        mUiLifecycleHelper.onActivityResult(requestCode, resultCode, data);

        Session session = Session.getActiveSession();
        // Only opened or closed sessions are passed on; transitional states such as opening are
        // ignored here.
        if (session != null && (session.isOpened() || session.isClosed())) {
            onSessionStateChange(session, session.getState(), null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mUiLifecycleHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mUiLifecycleHelper.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mUiLifecycleHelper.onSaveInstanceState(outState);
    }

    // callback on session state change
    private StatusCallback callback = new StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    /**
     * get data on the user if the session is opened
     * or clear the session if the session is closed
     * @param session
     * @param state
     * @param exception
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {

        // An opened state stores the token first, because allDataExist requires it before the
        // server call is made.
        if (state.isOpened()) {
            mFbToken = session.getAccessToken();
            Log.d(LOG_TAG, "Token received");
            Log.d(LOG_TAG, "Facebook Logged in...");
            getUserData(session, state);
        } else if (state.isClosed()) {
            Log.d(LOG_TAG, "Facebook Logged out...");
            // A closed state also clears the cached token information.
            session.closeAndClearTokenInformation();
        }

    }

    /**
     * login with facebook data
     */
    private void loginWithFacebook() {
        // Requires the token, Facebook id and email; names, gender and birthday may be null and
        // are sent as they are.
        if (allDataExist()) {

            // The success path hides progress and dismisses only while the fragment is attached;
            // the failure paths rely on showToast's own isAdded check.
            ContentManager.getInstance().facebookConnect(mFbUserEmail, mFbUserId, mFbToken,
                    mFbUserFirstName,
                    mFbUserLastName, mFbUserGender, mFbUserBirthDate, new RequestListener() {
                        @Override
                        public void onRequestSucceed(Object object) {   // can't do anything with the UI until the
                                                                        // fragment is attached
                            if (isAdded()){
                                hideProgressBarLayout();
                                dismiss();
                                Log.d(LOG_TAG, object.toString());
                            }
                        }

                        @Override
                        public void onRequestFailed(String errorMessage) {
                            showToast(
                                    getString(R.string.loginWithFacebookError) + ": "
                                            + errorMessage,
                                    Toast.LENGTH_SHORT);

                            Log.e(LOG_TAG,
                                    getString(R.string.loginWithFacebookError) + ": "
                                            + errorMessage);
                        }

                        @Override
                        public void onRequestGetsVolleyError(VolleyError error) {
                            showToast(
                                    getString(R.string.loginWithFacebookError) + ": "
                                            + error.toString(),
                                    Toast.LENGTH_SHORT);

                            Log.e(LOG_TAG,
                                    getString(R.string.loginWithFacebookError) + ": "
                                            + error.toString());
                        }
                    });
        } else {
            // when there is missing data of user - closeAndClearTokenInformation
            if (Session.getActiveSession() != null) {
                // Incomplete data closes the session and clears its token, for example when the
                // profile came back without an email.
                Session.getActiveSession().closeAndClearTokenInformation();
            }
        }
    }

    /**
     * check if all data exist
     * @return boolean
     */
    private boolean allDataExist() {
        // True only when all three are non-empty; for example, a null email with a valid token and
        // id gives false.
        return !(TextUtils.isEmpty(mFbToken) || TextUtils.isEmpty(mFbUserId) || TextUtils
                .isEmpty(mFbUserEmail));
    }

    /*
     * Facebook data
     */
    private void getUserData(Session session, SessionState state) {
        // make request to the /me API
        if (state.isOpened()) {
            // The /me request runs asynchronously, and its callback starts the server login only
            // after all six profile fields have been assigned.
            Request.newMeRequest(session,
                    new Request.GraphUserCallback() {
                        // callback after Graph API response with user
                        // object
                        @Override
                        public void onCompleted(GraphUser user,
                                Response response) {   // can't do anything with the UI until the
                                                       // fragment is attached
                            if (isAdded() && response != null) {
                                // Any exception while reading the profile, such as a null user, is
                                // logged and the server login is skipped.
                                try {
                                    mFbUserId = user.getId();
                                    mFbUserBirthDate = user.getBirthday();
                                    mFbUserFirstName = user.getFirstName();
                                    mFbUserLastName = user.getLastName();
                                    // Email and gender are read as raw Graph properties, so the
                                    // email is present only if the email permission was granted.
                                    mFbUserEmail = (String) user.getProperty("email");
                                    mFbUserGender = (String) user.getProperty("gender");

                                    loginWithFacebook();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    Log.d(LOG_TAG, ex.toString());
                                }

                            }
                        }
                    }).executeAsync();
        }
    }

    /**
     * when the user logged out, a flag is stored in the shared preferences;
     * on resume the flag is checked, the facebook session is closed and the flag is reset
     */
    private void closeFacebookSessionAfterUserLoggedOut() {
        // The flag is reset to false after closing, so each flagged logout closes the session
        // once.
        Session session = Session.getActiveSession();
        if (SharedPrefManager
                .getInstance().getBoolean(
                        sharedPrefProperty.CLOSE_FACEBOOK_SESSION.getValue())) {
            session.closeAndClearTokenInformation();
            SharedPrefManager
                    .getInstance().putBoolean(
                            sharedPrefProperty.CLOSE_FACEBOOK_SESSION.getValue(), false);
        }
    }

    /**
     * Same as "closeFacebookSessionAfterUserLoggedOut"
     */
    private void disconnectFromGooglePlusAfterUserLoggedOut() {
        if (SharedPrefManager
                .getInstance().getBoolean(
                        sharedPrefProperty.DISCONNECT_FROM_GOOGLE_PLUS.getValue())) {
            // Uses the client cached in onCreate; clearing the flag afterwards makes the
            // disconnect happen once per flagged logout.
            mGoogleApiClient.disconnect();
            SharedPrefManager
                    .getInstance().putBoolean(
                            sharedPrefProperty.DISCONNECT_FROM_GOOGLE_PLUS.getValue(),
                            false);
        }
    }

    /**
     * enable / disable Facebook login
     *
     * @param enableFacebookLogin
     */
    public void setEnableFacebookLogin(boolean[] enableFacebookLogin) {
        // Only the first element is read, so the array needs at least one entry.
        mEnableFacebookLogin = enableFacebookLogin[0];
    }

    /*
     * Google plus implements
     */

    @Override
    public void onGoogleSignIn(Person currentPerson, String email) {

            // Shows progress straight away; each callback below hides it again, whatever the
            // outcome.
            mProgressBarLayout.setVisibility(View.VISIBLE);

            // Success dismisses the dialog; failure keeps it open and shows a long toast when an
            // activity is still attached.
            RequestsManager.getInstance().googleConnectRequest(currentPerson, email,
                    new RequestListener() {
                        @Override
                        public void onRequestSucceed(Object object) {
                            hideProgressBarLayout();
                            dismiss();
                            Log.d(LOG_TAG, "googleConnectRequest succeeded");
                        }

                        @Override
                        public void onRequestFailed(String errorMessage) {
                            hideProgressBarLayout();
                            if(getActivity() != null) {
                                Toast.makeText(getActivity(), "googleConnectRequest Failed: " + errorMessage, Toast.LENGTH_LONG).show();
                            }
                            Log.e(LOG_TAG, "googleConnectRequest Failed: " + errorMessage);
                        }

                        @Override
                        public void onRequestGetsVolleyError(VolleyError error) {
                            hideProgressBarLayout();
                            if(getActivity() != null) {
                                Toast.makeText(getActivity(), "googleConnectRequest Failed with volley error: " + error.toString(), Toast.LENGTH_LONG).show();
                            }
                            Log.e(LOG_TAG, "googleConnectRequest Failed with volley error: " + error.toString());
                        }
                    });
        }


    /**
     * Left empty: signing out changes nothing in this dialog.
     */
    @Override
    public void onGoogleSignOut() {
    }
}
