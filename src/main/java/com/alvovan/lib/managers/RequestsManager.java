/*
 * Sends the app's account, content and push-registration calls to a web service and routes the
 * answers into shared managers. One method, login, posts form data and parses the returned string
 * itself. All the others build a Gson-backed Volley request, add it to the queue held by
 * RequestsQueueManager, and answer through LoginListener or RequestListener callbacks. Successful
 * sign-ins store an Account in LoginManager and a Profile in ContentManager, and then notify
 * LoginManager's listeners. Most URLs pass through getFullURL, which appends the package name, the
 * version name and, when a stored account has one, its token. init must run before getInstance
 * returns anything but null.
 */
package com.alvovan.lib.managers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.plus.model.people.Person;
import com.google.gson.Gson;
import com.alvovan.lib.R;
import com.alvovan.lib.common.DeviceDataUtils;
import com.alvovan.lib.common.ServerErrors;
import com.alvovan.lib.listeners.LoginListener;
import com.alvovan.lib.listeners.PopoverLoginListener;
import com.alvovan.lib.repository.model.Account;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.server.common.RequestsQueueManager;
import com.alvovan.lib.server.common.AlvovanGsonClassicObjectPostRequest;
import com.alvovan.lib.server.common.AlvovanGsonObjectGetRequest;
import com.alvovan.lib.server.common.AlvovanGsonObjectPostRequest;
import com.alvovan.lib.server.entities.Profile;
import com.alvovan.lib.server.listeners.RequestListener;
import com.alvovan.lib.server.requests.LoginRequest;
import com.alvovan.lib.server.responses.ProfileResponse;
import com.alvovan.lib.server.responses.StandardResponse;
import com.alvovan.lib.server.responses.StickersPackResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestsManager {

    public final static String LOG_TAG = RequestsManager.class.getSimpleName();
    /**
     * Kept for the singleton's whole lifetime and used for string resources, package info and the
     * device identifier. It is set only once, by the first init call.
     */
    private final Context mContext;


    //region singleton implementation
    private static RequestsManager msInstance;

    private RequestsManager(Context context) {
        this.mContext = context;
    }

    /**
     * Only the first call creates the instance; later calls return that same instance and ignore
     * their context argument.
     */
    public static RequestsManager init(Context context) {
        if (msInstance == null) {
            msInstance = new RequestsManager(context);
        }
        return msInstance;
    }

    /**
     * Returns null until init has run once, so callers must not use it earlier.
     */
    public static RequestsManager getInstance() {
        return msInstance;
    }
    //endregion

    public void login(String userName, String password, LoginListener loginListener) {
        // Without connectivity nothing is sent, and the listener gets the no-connection message
        // from the else branch that closes this method.
        if (ConnectionManager.isConnectedToInternet(mContext)) {
            String URL = ConnectionManager.getLoginApiUrl();
            HashMap<String, String> post_params = new HashMap<String, String>();
            post_params.put("auth", userName);
            post_params.put("password", password);
            // dev_id comes from the device identifier. reg_id is added only when PushManager
            // already holds a non-empty registration id, so a device that is not yet registered
            // logs in without it.
            post_params.put("dev_id", DeviceDataUtils.getDeviceUniqueIdentifier(mContext));
            if (!TextUtils.isEmpty(PushManager.getInstance().getGcmRegistrationId())) {
                post_params.put("reg_id", PushManager.getInstance().getGcmRegistrationId());
            }
            // The call returns the response body directly as a string, so this method does its
            // work on the calling thread rather than through the Volley queue. A null result is
            // reported as the general error.
            String response = ConnectionManager.performPostTo(URL, post_params);
            //handle null response
            if (response == null) {
                loginListener.onRequestFailed(mContext.getResources().getString(R.string.generalReasonError));
            }
            else {
                //try to parse result
                JSONObject jsonObj;
                try {
                    // A body that is not a JSON object fails here. The listener gets the general
                    // error, and the method returns before any field is read.
                    jsonObj = new JSONObject(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    loginListener.onRequestFailed(mContext.getResources().getString(R.string.generalReasonError));
                    //return, no need to continue
                    return;
                }

                //if we made it is cause there is json response, let's get response parameters
                try {
                    //If the result is "success", get the account data
                    if (jsonObj.getString("result").equalsIgnoreCase("success")) {
                        // On success the data field holds the account object. getString gives its
                        // JSON text, which Gson then maps onto Account.
                        response = jsonObj.getString("data");

                        //parse response to Account
                        Account account = new Gson().fromJson(response, Account.class);
                        //set account to LoginManager
                        LoginManager.getInstance().setCurrentAccount(account);

                        //notify login manager listeners that status has changed
                        LoginManager.getInstance().notifyListeners(LoginManager.LoginStatusEnum.LOGGED_IN);

                        // By the time of this call, the account is already stored and
                        // LoginManager's listeners have already been told LOGGED_IN. The caller's
                        // listener then receives success with a null payload.
                        loginListener.onRequestSucceed(null);
                    }
                    //If error occurred, let's analyze the error to show message to the user accordingly
                    else {
                        // On failure the data field carries a numeric code; for example, the text
                        // "7" becomes 7 and selects the matching case. A value that is not a
                        // number throws NumberFormatException, which the JSONException handler
                        // below does not catch.
                        int errorResult = Integer.parseInt(jsonObj.getString("data"));
                        switch (errorResult) {
                            case ServerErrors.LOGIN_FAILED_REASON_EMAIL_OR_USERNAME_DOESNT_EXIST: {
                                //unknown email or username
                                loginListener.onRequestFailed(mContext.getResources().getString(R.string.emailOrUsernameDoesntExist));
                                return;
                            }
                            case ServerErrors.LOGIN_FAILED_REASON_PASSWORD_DONT_MATCH: {
                                //wrong password
                                loginListener.onRequestFailed(mContext.getResources().getString(R.string.passwordDontMatch));
                                return;
                            }
                            case ServerErrors.LOGIN_FAILED_REASON_ERROR: {
                                //general error
                                loginListener.onRequestFailed(mContext.getResources().getString(R.string.generalReasonError));
                                return;
                            }
                            case ServerErrors.LOGIN_FAILED_REASON_FACEBOOK_REGISTERED_USER: {
                                //user registered through facebook
                                loginListener.onRequestFailed(mContext.getResources().getString(R.string.reasonFacebookRegisteredUser));
                                return;
                            }
                            case ServerErrors.LOGIN_FAILED_REASON_UNCONFIRMED_EMAIL: {
                                //account not activated yet
                                loginListener.onRequestFailed(mContext.getResources().getString(R.string.reasonAccountNotActivated));
                                return;
                            }
                            default: {
                                // A code with no case of its own is appended to the unknown-reason
                                // text, so code 7 yields that text followed directly by 7.
                                loginListener.onRequestFailed(mContext.getResources().getString(R.string.reasonUnknown) + errorResult);
                            }
                        }
                    }

                } catch (JSONException e) {
                    // A missing result or data field ends up here, and the exception is only
                    // printed.
                    e.printStackTrace();
                }
            }
        }
        else {
            loginListener.onRequestFailed(mContext.getResources().getString(R.string.noInternetConnection));
        }
    }

    /**
     * Posts a LoginRequest body to the login endpoint through Volley. getFullURL adds the general
     * query parameters, including a token only if an account with a token is already stored.
     */
    public void loginRequest(final String userName, final String password, final LoginListener loginListener, PopoverLoginListener popoverLoginListener) {
        String URL = getFullURL("https://www.kidsapp.example/community/api/login", null);

        //Parse response string to the relevant response object
        AlvovanGsonClassicObjectPostRequest<LoginRequest, ProfileResponse> loginRequest =
                    new AlvovanGsonClassicObjectPostRequest<>(URL, new LoginRequest(userName, password), ProfileResponse.class,
                    new Response.Listener<ProfileResponse>() {
                        @Override
                        public void onResponse(ProfileResponse response) {
                            // On success the profile is cached first and then converted into an
                            // Account for LoginManager. Only after both are set are LoginManager's
                            // listeners notified, so they find both values in place. A false
                            // isSucceeded passes the response's toString text to the listener as
                            // the failure message.
                            if (response.isSucceeded()) {
                                //set Profile in ContentManager
                                ContentManager.getInstance().setProfile(response.getProfile());

                                Log.d(LOG_TAG, "Response => " + response.toString());
                                //convert profile to Account and set it in LoginManager
                                LoginManager.getInstance().setCurrentAccount(profileObjToAccount(response.getProfile()));

                                //notify login manager listeners that status has changed
                                LoginManager.getInstance().notifyListeners(LoginManager.LoginStatusEnum.LOGGED_IN);

                                loginListener.onRequestSucceed(response);
                            }
                            else {
                                Log.e(LOG_TAG, "Response => " + response.toString());
                                loginListener.onRequestFailed(response.toString());
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(LOG_TAG, "Response => " + error.toString());
                    // Volley transport and HTTP errors take a separate callback from
                    // onRequestFailed and carry the VolleyError itself. The other request methods
                    // follow the same pattern.
                    loginListener.onRequestGetsVolleyError(error);
                }
            });
        // Queuing the request is all this method does synchronously. The listeners above run only
        // when Volley delivers a result.
        RequestsQueueManager.getInstance().getRequestQueue().add(loginRequest);
    }

    public void logoutRequest(final RequestListener requestListener) {
        // Built without getFullURL, so no bundle_id, ver or token query parameters are added to
        // this URL.
        String URL = "https://www.kidsapp.example/community/api/logout";

        //Parse response string to the relevant response object
        AlvovanGsonObjectGetRequest<StandardResponse> logoutRequest =
                new AlvovanGsonObjectGetRequest<StandardResponse>(URL, StandardResponse.class,
                        new Response.Listener<StandardResponse>() {
                            @Override
                            public void onResponse(StandardResponse response) {
                                // Both branches clear the current account and report success to
                                // the listener, so the local sign-out happens whatever the server
                                // answers. Only a Volley error leaves the account in place.
                                if (response.isSucceeded()) {
                                    Log.d(LOG_TAG, "Response => " + response.toString());
                                    //clear the current account in LoginManager
                                    LoginManager.getInstance().setCurrentAccount(null);
                                    requestListener.onRequestSucceed(response);
                                }
                                else {
                                    LoginManager.getInstance().setCurrentAccount(null);
                                    requestListener.onRequestSucceed(response);
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(LOG_TAG, "Response => " + error.toString());
                        requestListener.onRequestGetsVolleyError(error);
                    }
                }) ;
        RequestsQueueManager.getInstance().getRequestQueue().add(logoutRequest);
    }


    public void getStickersPackRequest(final RequestListener requestListener) {
        // Not passed through getFullURL, so this request carries no query parameters.
        String URL = "http://www.kidsapp.example/store/api/stickers/";

        //Parse response string to the relevant response object
        AlvovanGsonObjectGetRequest<StickersPackResponse> stickersPackRequest =
                new AlvovanGsonObjectGetRequest<StickersPackResponse>(URL, StickersPackResponse.class,
                        new Response.Listener<StickersPackResponse>() {
                            @Override
                            public void onResponse(StickersPackResponse response) {
                                if (response.isSucceeded()) {
                                    //set sticker pack list to ContentManager
                                    ContentManager.getInstance().setStickerPackList(response.getStickerPackList());

                                    Log.d(LOG_TAG, "Response => " + response.toString());
                                    requestListener.onRequestSucceed(response.getStickerPackList());
                                }
                                else {
                                    Log.e(LOG_TAG, "Response => " + response.toString());
                                    requestListener.onRequestFailed(response.toString());
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(LOG_TAG, "Response => " + error.toString());
                        requestListener.onRequestGetsVolleyError(error);
                    }
                }) ;

        //set timeOut to 30 seconds
        stickersPackRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(30), 2, 1.0F));

        // The policy set above allows 30000 ms per attempt and up to 2 retries. With a backoff
        // multiplier of 1.0, Volley's DefaultRetryPolicy doubles the timeout on each retry, giving
        // 30 s, 60 s and then 120 s across at most three attempts.
        RequestsQueueManager.getInstance().getRequestQueue().add(stickersPackRequest);
    }

    public void getProfileRequest(final RequestListener requestListener) {
        // Requires a stored account: if getCurrentAccount() returns null, this line throws
        // NullPointerException. The user_pk becomes a path segment, so 15 gives .../profile/15,
        // and no query parameters are added.
        String URL = "https://www.kidsapp.example/community/api/profile/" + LoginManager.getInstance().getCurrentAccount().getUser_pk();

        // Parse response string to the relevant response object
        AlvovanGsonObjectGetRequest<ProfileResponse> profileRequest =
                new AlvovanGsonObjectGetRequest<>(URL, ProfileResponse.class,
                        new Response.Listener<ProfileResponse>() {
                            @Override
                            public void onResponse(ProfileResponse response) {
                                // The profile is cached in ContentManager, and the listener
                                // receives the Profile object rather than the whole response.
                                if (response.isSucceeded()) {
                                    //set Profile in ContentManager
                                    ContentManager.getInstance().setProfile(response.getProfile());

                                    Log.d(LOG_TAG, "Response => " + response.toString());
                                    requestListener.onRequestSucceed(response.getProfile());
                                }
                                else {
                                    Log.e(LOG_TAG, "Response => " + response.toString());
                                    requestListener.onRequestFailed(response.toString());
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(LOG_TAG, "Response => " + error.toString());
                        requestListener.onRequestGetsVolleyError(error);
                    }
                }) ;
        RequestsQueueManager.getInstance().getRequestQueue().add(profileRequest);
    }



    /*
    like and unlike use the same album "like" endpoint; unlike adds the param "unlike=1"
    */
    public void likeAlbumRequest(final RequestListener requestListener, String albumPublicKey) {
        // String.format inserts the album key exactly as given. For example, key abc gives
        // .../album/abc/like, followed by the general query parameters.
        String URL = getFullURL(String.format("https://www.kidsapp.example/community/api/album/%s/like", albumPublicKey), null);
        AlvovanGsonObjectGetRequest<StandardResponse> likeAlbumRequest =
                new AlvovanGsonObjectGetRequest<>(URL, StandardResponse.class,
                        new Response.Listener<StandardResponse>() {
                            @Override
                            public void onResponse(StandardResponse response) {
                                // Unlike the sign-in paths, success here only logs and forwards
                                // the response; no manager state changes.
                                if (response.isSucceeded()) {
                                    Log.d(LOG_TAG, "Response => " + response.toString());
                                    requestListener.onRequestSucceed(response);
                                }
                                else {
                                    Log.e(LOG_TAG, "Response => " + response.toString());
                                    requestListener.onRequestFailed(response.toString());
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(LOG_TAG, "Response => " + error.toString());
                        requestListener.onRequestGetsVolleyError(error);
                    }
                }) ;
        RequestsQueueManager.getInstance().getRequestQueue().add(likeAlbumRequest);
    }

    public void unlikeAlbumRequest(final RequestListener requestListener, String albumPublicKey) {
        HashMap<String, String> params = new HashMap<>();
        // This map is merged after the general parameters inside getFullURL, so a key here that
        // shared a name with a general one would replace it. Here it only adds unlike=1 next to
        // bundle_id, ver and any token.
        params.put("unlike", "1");
        String URL = getFullURL(String.format("https://www.kidsapp.example/community/api/album/%s/like", albumPublicKey), params);
        AlvovanGsonObjectGetRequest<StandardResponse> unlikeAlbumRequest =
                new AlvovanGsonObjectGetRequest<>(URL, StandardResponse.class,
                        new Response.Listener<StandardResponse>() {
                            @Override
                            public void onResponse(StandardResponse response) {
                                if (response.isSucceeded()) {
                                    Log.d(LOG_TAG, "Response => " + response.toString());
                                    requestListener.onRequestSucceed(response);
                                }
                                else {
                                    Log.e(LOG_TAG, "Response => " + response.toString());
                                    requestListener.onRequestFailed(response.toString());
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(LOG_TAG, "Response => " + error.toString());
                        requestListener.onRequestGetsVolleyError(error);
                    }
                }) ;
        RequestsQueueManager.getInstance().getRequestQueue().add(unlikeAlbumRequest);
    }

    /**
     * Posts the Facebook identity as form fields. On success the returned profile signs the user
     * in through the same managers as loginRequest. fbGender must be non-null and at least one
     * character long.
     */
    public void facebookConnectRequest(String userEmail, String userFbId, String fbToken,
                                       String fbFirstName, String fbLastName, String fbGender,
                                       String fbBirthDate, final RequestListener requestListener) {
        String URL = getFullURL("https://www.kidsapp.example/games/facebookConnect/", null);

        //set up the params of the request
        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("email", userEmail );
        postParams.put("facebook_id", userFbId);
        postParams.put("fbToken", fbToken);
        postParams.put("first_name", fbFirstName);
        postParams.put("last_name", fbLastName);
        // For example, "male" becomes "m" and "female" becomes "f". An empty string throws
        // StringIndexOutOfBoundsException, and null throws NullPointerException.
        postParams.put("gender", fbGender.substring(0, 1));        //For the server, gender = "m"\"f" and not "male"\"female"
        postParams.put("birthdate", fbBirthDate);
        postParams.put("dev_id", DeviceDataUtils.getDeviceUniqueIdentifier(mContext));
        //Add "reg_id" parameter - GCM id Registration - for this app
        if (!TextUtils.isEmpty(PushManager.getInstance().getGcmRegistrationId())) {
            postParams.put("reg_id", PushManager.getInstance().getGcmRegistrationId());
        }

        //Parse response string to the relevant response object
        AlvovanGsonObjectPostRequest<ProfileResponse> facebookConnectRequest =
                new AlvovanGsonObjectPostRequest<>(URL, postParams, ProfileResponse.class,
                        new Response.Listener<ProfileResponse>() {
                            @Override
                            public void onResponse(ProfileResponse response) {
                                // Here the account is set before the profile, the reverse of
                                // loginRequest. Both are still stored before LoginManager's
                                // listeners are notified, so notified listeners find both values
                                // already set.
                                if (response.isSucceeded()) {
                                    Log.d(LOG_TAG, "Response => " + response.toString());
                                    //convert profile to Account
                                    LoginManager.getInstance().setCurrentAccount(profileObjToAccount(response.getProfile()));
                                    //set Profile in ContentManager
                                    ContentManager.getInstance().setProfile(response.getProfile());

                                    //notify login manager listeners that status has changed
                                    LoginManager.getInstance().notifyListeners(LoginManager.LoginStatusEnum.LOGGED_IN);
                                    requestListener.onRequestSucceed(response);
                                }
                                else {
                                    Log.e(LOG_TAG, "Response => " + response.toString());
                                    requestListener.onRequestFailed(response.toString());
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(LOG_TAG, "Response => " + error.toString());
                        requestListener.onRequestGetsVolleyError(error);
                    }
                }) ;
        RequestsQueueManager.getInstance().getRequestQueue().add(facebookConnectRequest);
    }

    public void googleConnectRequest(Person currentPerson, String email,
                                     final RequestListener requestListener) {
        String URL = getFullURL("https://www.kidsapp.example/community/api/google_connect/", null);

        //----- Extract data from the Google person -----

        String personGooglePlusProfile = currentPerson.getUrl();
        // Empty when the profile URL contains no '+'; in that case the username field is left out
        // below.
        String userName = getGoogleUsername(personGooglePlusProfile);
        // Google's integer gender code is reduced to a single letter by
        // getGenderAccordingOurServer.
        String gender = getGenderAccordingOurServer(currentPerson.getGender());

        String profileImageUrl = currentPerson.getImage().getUrl();
        // Drops the last two characters and appends 200, so "x?sz=50" becomes "x?sz=200". The
        // result changes only a size value when the URL ends in a two-character number, and a URL
        // shorter than two characters throws.
        String profileImageUrlSpecificSize = profileImageUrl.substring(0, profileImageUrl.length() - 2).concat("200");

        //----- Create Post Request -----


        //set up the params of the request
        HashMap<String, String> postParams = new HashMap<>();
        // email, google_id, first_name, last_name, gender, picture and dev_id are always sent.
        // username, bio, birthdate and reg_id are sent only when non-empty.
        postParams.put("email", email );
        postParams.put("google_id", currentPerson.getId());
        if (!TextUtils.isEmpty(userName)) {
            postParams.put("username", userName);
        }
        postParams.put("first_name", currentPerson.getName().getGivenName());
        postParams.put("last_name", currentPerson.getName().getFamilyName());
        postParams.put("gender", gender);        //For the server, gender = "m"\"f" and not "male"\"female"
        postParams.put("picture", profileImageUrlSpecificSize);
        if (!TextUtils.isEmpty(currentPerson.getTagline())) {
            postParams.put("bio", currentPerson.getTagline());
        }
        if (!TextUtils.isEmpty(currentPerson.getBirthday())) {
            postParams.put("birthdate", currentPerson.getBirthday());
        }

        postParams.put("dev_id", DeviceDataUtils.getDeviceUniqueIdentifier(mContext));

        //Add "reg_id" parameter - GCM id Registration - for this app
        if (!TextUtils.isEmpty(PushManager.getInstance().getGcmRegistrationId())) {
            postParams.put("reg_id", PushManager.getInstance().getGcmRegistrationId());
        }

        //Parse response string to the relevant response object
        AlvovanGsonObjectPostRequest<ProfileResponse> googleConnectRequest =
                new AlvovanGsonObjectPostRequest<>(URL, postParams, ProfileResponse.class,
                        new Response.Listener<ProfileResponse>() {
                            @Override
                            public void onResponse(ProfileResponse response) {
                                // Handled the same way as facebookConnectRequest: the account is
                                // stored, then the profile, then LoginManager's listeners are
                                // notified, and finally the caller's listener is called.
                                if (response.isSucceeded()) {
                                    Log.d(LOG_TAG, "Response => " + response.toString());
                                    //convert profile to Account
                                    LoginManager.getInstance().setCurrentAccount(profileObjToAccount(response.getProfile()));
                                    //set Profile in ContentManager
                                    ContentManager.getInstance().setProfile(response.getProfile());

                                    //notify login manager listeners that status has changed
                                    LoginManager.getInstance().notifyListeners(LoginManager.LoginStatusEnum.LOGGED_IN);
                                    requestListener.onRequestSucceed(response);
                                }
                                else {
                                    Log.e(LOG_TAG, "Response => " + response.toString());
                                    requestListener.onRequestFailed(response.toString());
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(LOG_TAG, "Response => " + error.toString());
                        requestListener.onRequestGetsVolleyError(error);
                    }
                }) ;
        RequestsQueueManager.getInstance().getRequestQueue().add(googleConnectRequest);
    }

    /**
     * Returns everything after the first '+', so a URL with a second '+' keeps it in the result.
     * Without any '+' it returns an empty string, and a null argument throws NullPointerException
     * from contains.
     */
    private String getGoogleUsername(String personGooglePlusProfile) {
        //return only the username, trim the prefix

        //Example
        //Input : "https://plus.google.com/+SomeUser"
        //Output: "SomeUser"
        String userName = "";
        if (personGooglePlusProfile.contains("+")) {
            userName = personGooglePlusProfile.substring(personGooglePlusProfile.indexOf("+") + 1,
                    personGooglePlusProfile.length());
        }

        return userName;
    }

    /**
     * Any code other than Person.Gender.MALE or Person.Gender.FEMALE falls to "o", including unset
     * or other values.
     */
    private String getGenderAccordingOurServer(int gender) {
        //("gender","m"),
        String GENDER_MALE_ALVOVAN = "m";
        //(""gender"," f"),
        String GENDER_FEMALE_ALVOVAN = "f";

        String catchAllGenderAlvovan = "o";     //other

        switch (gender) {
            case Person.Gender.MALE:
                return GENDER_MALE_ALVOVAN;

            case Person.Gender.FEMALE:
                return  GENDER_FEMALE_ALVOVAN;

            default:
                //if other than male and female
                return catchAllGenderAlvovan;
        }
    }

    //reg_id
    //dev_id
    public void registerGcmRequest(String registrationId, final RequestListener requestListener) {
        // Sends the registration id passed in as an argument, not the one PushManager holds,
        // together with the device identifier.
        String URL = getFullURL("https://www.kidsapp.example/community/api/gcm/register/", null);

        //set up the params of the request
        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("reg_id", registrationId );
        postParams.put("dev_id", DeviceDataUtils.getDeviceUniqueIdentifier(mContext));

        //Parse response string to the relevant response object
        AlvovanGsonObjectPostRequest<StandardResponse> registerGcmRequest =
                new AlvovanGsonObjectPostRequest<>(URL, postParams, StandardResponse.class,
                        new Response.Listener<StandardResponse>() {
                            @Override
                            public void onResponse(StandardResponse response) {
                                if (response.isSucceeded()) {
                                    Log.d(LOG_TAG, "Response => " + response.toString());
                                    requestListener.onRequestSucceed(response);
                                }
                                else {
                                    Log.e(LOG_TAG, "Response => " + response.toString());
                                    requestListener.onRequestFailed(response.toString());
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(LOG_TAG, "Response => " + error.toString());
                        requestListener.onRequestGetsVolleyError(error);
                    }
                }) ;
        RequestsQueueManager.getInstance().getRequestQueue().add(registerGcmRequest);
    }

    /**
     * Builds basicUrl?key=value&key=value from the general parameters merged with the extra ones.
     * Extra keys overwrite general keys of the same name because they are added second. Keys and
     * values are concatenated as they are. Because getGeneralParams always adds bundle_id and ver,
     * the loop runs at least twice, so fullUrl is never returned as null.
     */
    public String getFullURL(String basicUrl, HashMap<String, String> additionalGetParams) {
        //append the given data to the base url
        boolean firstItem = true;

        String fullUrl = null;
        //create the url with the static + additional params
        HashMap<String, String> params = new HashMap<>();
        params.putAll(getGeneralParams());
        if (additionalGetParams != null) {
            params.putAll(additionalGetParams);
        }

        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (firstItem) {
                // The first entry opens the query with '?' and each later entry adds '&'. For
                // example, {ver=1.0, unlike=1} yields base?ver=1.0&unlike=1 or
                // base?unlike=1&ver=1.0, since HashMap fixes no order.
                fullUrl = basicUrl + "?" + key + "=" + value;
                firstItem = false;
            }
            else {
                fullUrl += "&" + key + "=" + value;
            }
        }
        return fullUrl;
    }

    /**
     * Builds a new map on each call. token is included only when LoginManager exists, holds an
     * account, and that account's token is non-empty; otherwise requests go out without a token.
     */
    private HashMap<String, String> getGeneralParams () {
        //general get parameters for every request to server
        HashMap<String, String> params = new HashMap<>();
        params.put("bundle_id", mContext.getPackageName());
        // ver may be null when the package lookup fails. The string concatenation in getFullURL
        // then writes the text null as its value.
        params.put("ver", getVersionName());

        if (LoginManager.getInstance() != null && LoginManager.getInstance().getCurrentAccount() != null && !TextUtils.isEmpty(LoginManager.getInstance().getCurrentAccount().getToken())) {
            params.put("token", LoginManager.getInstance().getCurrentAccount().getToken());
        }
        return params;
    }

    private String getVersionName() {
        //get versionName from package
        String versionName = null;
        try {
            // Flag 0 asks for no extra package details; only versionName is read from the result.
            versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Returns null when the package name is not found.
        return versionName;
    }

    //region Converters
    private Account profileObjToAccount(Profile profile) {
        // A null profile yields an empty Account rather than null, so the sign-in callbacks always
        // store a non-null account.
        Account account = new Account();
        if (profile != null) {
            account.setUsername(profile.getUserName());
            account.setPicture(profile.getPicture());
            account.setLast_name(profile.getLastName());
            account.setBio(profile.getBio());
            account.setCover_photo(profile.getCoverPhoto());
            account.setRank(profile.getRank());
            // The plays count and user pk are narrowed with (int) casts, so values outside the int
            // range do not keep their value.
            account.setPlays_count((int) profile.getPlaysCount());
            account.setOld_token(profile.getOldToken());
            account.setFirst_name(profile.getFirstName());
            account.setUser_pk((int) profile.getUserPk());
            account.setToken(profile.getToken());
            account.setFacebook_id(profile.getFacebookId());
            account.setNew_token(profile.getNewToken());
        }

        return account;
    }
    //endregion
}
