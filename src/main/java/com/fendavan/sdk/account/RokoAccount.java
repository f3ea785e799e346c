/*
 * Manages the signed-in user through the server's user-session endpoints. setUser and login post
 * credentials; on success saveLoginData caches the reply in mLoginData, stores it as JSON under
 * loginData and copies the session key and expiry into the shared Settings. bindApplicationSession
 * then ties the current application session id to that user. anonymous() treats a null authSession
 * as "no user", so setUser only works until a session exists, and logout clears that state again.
 * User lookups read mLoginData first and fall back to the stored JSON, while user info and custom
 * properties go through a lazily built RokoAccountAPI client.
 */
package com.fendavan.sdk.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.account.model.LoginData;
import com.fendavan.sdk.account.model.User;
import com.fendavan.sdk.account.model.UserResponse;
import com.fendavan.sdk.analytics.Event;
import com.fendavan.sdk.analytics.RokoLogger;
import com.fendavan.sdk.http.Call;
import com.fendavan.sdk.http.Response;
import com.fendavan.sdk.http.ResponseCallback;
import com.fendavan.sdk.http.RokoHttp;
import com.fendavan.sdk.http.annotations.Body;
import com.fendavan.sdk.http.annotations.GET;
import com.fendavan.sdk.http.annotations.PUT;
import com.fendavan.sdk.http.callbacks.Callback;
import com.fendavan.sdk.http.callbacks.LogOnOnFailureCallback;
import com.fendavan.sdk.http.callbacks.OnSuccessCallback;
import com.fendavan.sdk.json.Json;
import com.fendavan.sdk.push.RokoPush;
import com.fendavan.sdk.referrals.ReferralProgram;
import com.fendavan.sdk.referrals.ReferredUser;
import com.fendavan.sdk.rokomobi.Settings;
import com.fendavan.sdk.tools.TimeUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RokoAccount {

    private static final String TAG = "RokoAccount";
    /**
     * Preferences key for the serialized LoginData. saveLoginData writes it, getLoginData and
     * getLoginUser read it, and clearLoginData removes it.
     */
    static final String KEY_LOGIN_DATA = "loginData";

    /**
     * In-memory copy of the current login. When it is non-null it takes precedence over the stored
     * JSON, so any code that changes the stored value must also set or clear this field.
     */
    static LoginData mLoginData;

    @Deprecated
    static final String KEY_LAST_NAME = "lastUserName";

    private static RokoAccountAPI client;

    @Deprecated
    private static String lastName;

    /**
     * Built on first use from the apiUrl in effect at that moment, then cached. Later changes to
     * apiUrl do not reach this client.
     */
    static RokoAccountAPI client(){
        if (client == null){
            client = RokoHttp.client(RokoMobi.getSettings().apiUrl, RokoAccountAPI.class);
        }
        return client;
    }


    /**
     * Convenience form: it only acts on a non-null name, uses the started instance's application
     * context, and passes no referral code, share channel or callback.
     */
    public static void setUser(String userName) {
        if ( userName != null )
            RokoAccount.setUser(RokoMobi.getInstance().getApplicationContext(), userName, null, null, null);
    }

    /**
     * Set current user name. Only possible while the session is anonymous.
     *
     * @param ctx              application context
     * @param userName         YOUR side name or userId
     * @param referralCode     optional referral code
     * @param shareChannel     optional to track what social network has been used
     * @param responseCallback optional
     */
    public static void setUser(
            final Context ctx,
            String userName,
            String referralCode,
            String shareChannel,
            final ResponseCallback responseCallback) {
        if (userName == null) {
            Log.e(TAG, "userName cannot be null");
            return;
        }

        // A session already bound to a named user blocks a new name. anonymous() is true only
        // while authSession is null.
        if (!anonymous()){
            Log.w(TAG, "you need to make the logout()");
            return;
        }

        String action = "/usersession/setUserCmd?resolve=referralProgram";
        String url = RokoMobi.getSettings().apiUrl + action;
        JSONObject json = new JSONObject();

        // A JSONException is only logged, so the request still goes out with whatever fields were
        // added before the failing put.
        try {
            json.put("UserName", userName);
            json.put("ApplicationSessionUuid", RokoMobi.getSettings().getSessionId());

            if (referralCode != null)
                json.put("ReferralCode", referralCode);
            if (shareChannel != null)
                json.put("RokoShareChannel", shareChannel);
        }
        catch(JSONException e2){
            e2.printStackTrace();
        }

        RokoHttp.POST(url, new HashMap<String, String>(), json.toString(), new ResponseCallback() {
            @Override
            public void success(Response response) {

                LoginData loginData = Json.parse(response.body, LoginData.class);
                // A reply that fails to parse or reports no success goes through failure(), so
                // callers see the same path as an HTTP error.
                if (loginData != null && loginData.isSuccess()) {

                    // Saving first puts this reply into mLoginData, so getLoginUser below returns
                    // the user from this reply. Push is re-registered last, using the stored
                    // device token.
                    saveLoginData(ctx, loginData);
                    bindApplicationSession(ctx, null);

                    User user = RokoAccount.getLoginUser(ctx);

                    // The user comes from mLoginData, so setting referralProgram here changes the
                    // cached copy only. The JSON saved above is not rewritten.
                    if (user != null){
                        if (user.referralCode != null){
                            user.referralProgram = loginData.data.referralProgram;
                        }
                    }
                    RokoLogger.updateEventActions();
                    if (responseCallback != null)
                        responseCallback.success(response);


                    RokoPush.register(
                            ctx,
                            RokoMobi.getInstance(ctx).settings.getString("deviceToken", null));
                } else {
                    failure(response);
                }
            }

            @Override
            public void failure(Response response) {
                Log.e(TAG, "setUser error: " + response.toString());
                if (responseCallback != null)
                    responseCallback.failure(response);
            }
        }, false);
    }

    /**
     * Set your custom user property for Roko Server.
     * @param propertyName your custom property name
     * @param propertyValue your custom property value
     */
    public static void setUserCustomProperty(String propertyName, Object propertyValue) {
        setUserCustomProperty(propertyName, propertyValue, null);
    }


    /**
     * Fetches the current user. When the reply has a user, mLoginData is replaced with a LoginData
     * holding only that user, with no session key. If no auth session is stored but the server
     * reports a non-anonymous user, the session is restored: with a saved password it logs in
     * again, otherwise it calls setUser with the user's name. The caller's callback runs after
     * that on success, and after the base logging on failure.
     */
    public static void loadUserInfo(final UserResponseCallback userResponseCallback){
        client().getUser().onSuccess(new OnSuccessCallback<UserResponse>(){
            @Override
            public void success(UserResponse userResponse) {
                if ( userResponse.data != null ) {
                    mLoginData = new LoginData();
                    // Data is an inner class, so it has to be created through the LoginData
                    // instance.
                    mLoginData.data = mLoginData.new Data();
                    mLoginData.data.user = userResponse.data;

                    if ( TextUtils.isEmpty(RokoMobi.getSettings().authSession) &&
                            !"anonymous".equals(userResponse.data.userType)) {
                        String userName = mLoginData.data.user.name;
                        String lastPassword = getLastPassword();
                        if (lastPassword == null)
                            setUser(userName);
                        else {
                            RokoAccount.login(RokoMobi.getInstance(), userName, lastPassword, null);
                        }
                    }
                }
                if ( userResponseCallback != null )
                    userResponseCallback.success(userResponse);
            }
        }).onFailure(new LogOnOnFailureCallback("RokoAccount"){
            @Override
            public void failure(Response response) {
                super.failure(response);

                if ( userResponseCallback != null )
                    userResponseCallback.failure(response);

            }
        });
    }

    /**
     * Reads the file named deviceId plus "p" in the app files directory, which is the file login
     * writes. It Base64-decodes the contents as UTF-8 and returns null when the file is missing or
     * reading fails.
     */
    private static String getLastPassword(){
        File file = new File(RokoMobi.getInstance().getFilesDir(),
                RokoMobi.getSettings().getDeviceId()+"p");

        if (!file.exists())
            return null;

        // The buffer is sized from the file length, so readFully expects exactly that many bytes.
        byte [] bytes = new byte[((int)file.length())];
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            new DataInputStream(in).readFully(bytes);
            return new String(Base64.decode(bytes,Base64.DEFAULT), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Set user custom property for Roko Server. Null value to reset property.
     * @param propertyName your custom property name
     * @param propertyValue your custom property value
     * @param callback optional callback
     */
    public static void setUserCustomProperty(final String propertyName, final Object propertyValue, final ResponseCallback callback) {
        String action = "/usersession/user";
        String url = RokoMobi.getSettings().apiUrl + action;

        // With no cached or stored user, the user is fetched first and the property is added to
        // the server's current map before the whole map is sent. If that reply has no user or no
        // property map, nothing is sent and the callback is not called.
        User user = getLoginUser();
        if ( user == null ){
            loadUserInfo(new UserResponseCallback(){
                @Override
                public void success(UserResponse userResponse) {
                    if ( userResponse.data != null && userResponse.data.customProperties != null ) {
                        userResponse.data.customProperties.put(propertyName, propertyValue);
                        updateUserCustomProperties(userResponse.data.customProperties, callback);
                    }
                }

                @Override
                public void failure(Response error) {
                    if (callback != null)
                        callback.failure(error);
                }
            });
        } else {
            // A null value is stored as an empty string, which the method's contract describes as
            // resetting the property.
            if (propertyValue == null)
                user.customProperties.put(propertyName, "");
            else
                user.customProperties.put(propertyName, propertyValue);

            // The whole customProperties map is sent, not just the changed entry, so the server
            // receives every property the cached user holds.
            updateUserCustomProperties(user.customProperties, callback);
        }
    }



    /**
     * Sends the map as a PUT through the API client and forwards the result to the optional
     * callback; failures pass through the base failure handling first.
     */
    private static void updateUserCustomProperties(Map customProperties, final ResponseCallback callback){
        client().updateUserCustomProperties(customProperties).
                onSuccess(new OnSuccessCallback<Response>() {
                    @Override
                    public void success(Response response) {
                        Log.i(TAG, "setUserCustomProperty success: " + response.body);
                        if (callback != null)
                            callback.success(response);
                    }
                }).onFailure(new LogOnOnFailureCallback("RokoAccount"){
            @Override
            public void failure(Response response) {
                super.failure(response);
                if (callback != null)
                    callback.failure(response);
            }
        });
    }


    /**
     * Make login
     *
     * @param ctx              application context
     * @param userName         userName
     * @param password         password
     * @param responseCallback optional
     */
    public static void login(final Context ctx,
                             String userName,
                             final String password,
                             final ResponseCallback responseCallback) {
        // Posts login and password to /usersession. Only a parsed LoginData that reports success
        // counts as a success; anything else goes to failure().
        String action = "/usersession";
        String url = RokoMobi.getSettings().apiUrl + action;

        JSONObject json = new JSONObject();
        try {
            json.put("login", userName);
            json.put("password", password);
        }
        catch(JSONException e2){
            e2.printStackTrace();
        }

        RokoHttp.POST(url, new HashMap<String, String>(), json.toString(), new ResponseCallback() {
            @Override
            public void success(Response response) {
                LoginData loginData = Json.parse(response.body, LoginData.class);
                if (loginData == null || !loginData.isSuccess()) {
                    failure(response);
                    return;
                }
                Log.i(TAG, "Login success");
                // Same order as setUser: save the session, bind the application session to it,
                // then refresh the event actions.
                saveLoginData(loginData);
                bindApplicationSession(null);
                RokoLogger.updateEventActions();


                // The password is written Base64-encoded to the file deviceId plus "p".
                // getLastPassword reads it back in loadUserInfo to log in again, and logout
                // deletes it. A write error is only logged, and login still reports success.
                File passFile = new File(ctx.getFilesDir(),
                                RokoMobi.getSettings().getDeviceId()+"p");
                try {
                    FileWriter writer = new FileWriter(passFile);
                    writer.write(Base64.encodeToString(password.getBytes("UTF-8"), Base64.DEFAULT));
                    writer.flush();
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (responseCallback != null)
                    responseCallback.success(response);
            }

            @Override
            public void failure(Response response) {
                if (responseCallback != null)
                    responseCallback.failure(response);
            }
        });
    }

    /**
     * Register a new user
     *
     * @param userName         userName
     * @param password         password
     * @param email            user email
     * @param referralCode     optional referral code
     * @param responseCallback optional
     */
    public static void register(String userName,
                                String password,
                                String email,
                                String referralCode,
                                final ResponseCallback responseCallback) {
        // Nothing from the reply is saved, so this call does not sign the user in. JSONObject.put
        // with a null value removes the key, so a null referralCode is left out of the body.
        String action = "/users/actions/register";
        String url = RokoMobi.getSettings().apiUrl + action;

        JSONObject json = new JSONObject();

        try {
            json.put("username", userName);
            json.put("password", password);
            json.put("email", email);
            json.put("referralCode", referralCode);
        }
        catch(JSONException e2){
            e2.printStackTrace();
        }

        RokoHttp.POST(url, new HashMap<String, String>(), json.toString(), new ResponseCallback() {
            @Override
            public void success(Response response) {
                RokoLogger.updateEventActions();

                if (responseCallback != null)
                    responseCallback.success(response);
            }

            @Override
            public void failure(Response response) {
                Log.i(TAG, "Register failure: " + response.code);
                if (responseCallback != null)
                    responseCallback.failure(response);
            }
        });
    }

    /**
     * Serialize the data received from the authorization server.
     *
     * @param ctx       application context
     * @param loginData authorization result.
     */
    @Deprecated
    public static void saveLoginData(Context ctx, LoginData loginData) {
        saveLoginData(loginData);
    }

    /**
     * Replaces the current login. Passing null clears the in-memory copy and the session fields
     * and writes a null JSON value. For real data, serverClientTimeDiff is local time minus server
     * time, and the expiry is shifted by it into the local clock. Example: with local time 1000,
     * server time 900 and server expiry 2000 (after toUTC), the diff is 100 and the stored expiry
     * is 2100.
     */
    public static void saveLoginData( LoginData loginData) {
        mLoginData = loginData;
        RokoMobi.getSettings().authSession = null;
        RokoMobi.getSettings().sessionExpirationDate = null;
        String json = null;

        if (loginData != null) {
            RokoMobi.getSettings().currentDate = loginData.data.currentDate;
            RokoMobi.getSettings().serverClientTimeDiff =
                    TimeUtils.toUTC(System.currentTimeMillis()) - TimeUtils.toUTC(loginData.data.currentDate);
            RokoMobi.getSettings().authSession = loginData.data.sessionKey;
            RokoMobi.getSettings().sessionExpirationDate =
                    loginData.data.sessionExpirationDate + RokoMobi.getSettings().serverClientTimeDiff;

            json = Json.serialize(loginData);
        }

        RokoMobi.getSettings().edit().putString(KEY_LOGIN_DATA, json).apply();
    }

    @Deprecated
    private static LoginData getLoginData(Context ctx) {
        if ( mLoginData != null)
            return mLoginData;

        return Json.parse(RokoMobi.getSettings().getString(KEY_LOGIN_DATA, null), LoginData.class);
    }

    /**
     * Reads mLoginData first; otherwise it parses the stored JSON again on each call without
     * caching the result.
     */
    private static LoginData getLoginData( ) {
        if ( mLoginData != null)
            return mLoginData;

        return Json.parse(RokoMobi.getSettings().getString(KEY_LOGIN_DATA, null), LoginData.class);
    }

    @Deprecated
    public static void saveReferringUser(Context ctx, ReferredUser referringUser) {
        LoginData loginData = getLoginData(ctx);
        if (loginData != null) {
            User user = loginData.data.user;
            if (user != null) {
                if (user.referralProgram == null)
                    user.referralProgram = new ReferralProgram();
                user.referralProgram.referringUser = referringUser;
            }
            loginData.data.user = user;

            if (loginData.data.referralProgram == null)
                loginData.data.referralProgram = new ReferralProgram();
            loginData.data.referralProgram.referringUser = referringUser;

            saveLoginData(ctx, loginData);
        }
    }

    /**
     * Records referringUser on both the user's referral program and the top-level one, creating
     * either when missing, then saves so the change reaches preferences. Does nothing when there
     * is no login data.
     */
    public static void saveReferringUser(ReferredUser referringUser) {
        LoginData loginData = getLoginData();
        if (loginData != null) {
            User user = loginData.data.user;
            if (user != null) {
                if (user.referralProgram == null)
                    user.referralProgram = new ReferralProgram();
                user.referralProgram.referringUser = referringUser;
            }
            loginData.data.user = user;

            if (loginData.data.referralProgram == null)
                loginData.data.referralProgram = new ReferralProgram();
            loginData.data.referralProgram.referringUser = referringUser;

            saveLoginData(loginData);
        }
    }

    @Deprecated
    public static User getLoginUser(Context ctx) {
        if ( mLoginData != null )
            return mLoginData.data.user;

        String json = RokoMobi.getSettings().getString(KEY_LOGIN_DATA, null);
        if (json == null )
            return null;

        LoginData loginData = Json.parse(json, LoginData.class);
        if (loginData == null || loginData.data == null)
            return null;
        return loginData.data.user;
    }

    /**
     * Returns the cached user when mLoginData is set. Otherwise it parses the stored JSON and
     * returns null if that is absent or has no data section.
     */
    public static User getLoginUser( ) {
        if ( mLoginData != null )
            return mLoginData.data.user;

        String json = RokoMobi.getSettings().getString(KEY_LOGIN_DATA, null);
        if (json == null )
            return null;

        LoginData loginData = Json.parse(json, LoginData.class);
        if (loginData == null || loginData.data == null)
            return null;
        return loginData.data.user;
    }

    /**
     * Deprecated variant: it calls setSessionId when lastName differs from the stored last user
     * name, ignores both the context and the callback, and discards the reply.
     */
    @Deprecated
    public static void bindApplicationSession(Context context, final ResponseCallback responseCallback){
        String action = "/usersession/actions/bindApplicationSession";
        String url = RokoMobi.getSettings().apiUrl + action;

        JSONObject json = new JSONObject();

        if ( lastName != null && !lastName.equals(getLastUserName())){
            RokoMobi.getSettings().setSessionId();
        }

        try {
            json.put("applicationSessionUUID", RokoMobi.getSettings().getSessionId());
        }
        catch(JSONException e2){
            e2.printStackTrace();
        }

        RokoHttp.POST(url, new HashMap<String, String>(), json.toString(), new ResponseCallback() {
            @Override
            public void success(Response response) {
            }

            @Override
            public void failure(Response response) {
            }
        });
    }

    /**
     * Sends the current application session UUID to the server so it is bound to the signed-in
     * session, and forwards the outcome to the optional callback.
     */
    public static void bindApplicationSession(final ResponseCallback responseCallback){
        String action = "/usersession/actions/bindApplicationSession";
        String url = RokoMobi.getSettings().apiUrl + action;

        JSONObject json = new JSONObject();

        try {
            json.put("applicationSessionUUID", RokoMobi.getSettings().getSessionId());
        }
        catch(JSONException e2){
            e2.printStackTrace();
        }

        RokoHttp.POST(url, new HashMap<String, String>(), json.toString(), new ResponseCallback() {
            @Override
            public void success(Response response) {
                if (responseCallback != null)
                    responseCallback.success(response);
            }

            @Override
            public void failure(Response response) {
                if (responseCallback != null)
                    responseCallback.failure(response);
            }
        });
    }

    @Deprecated
    public static void logout( Context ctx, ResponseCallback callback){
        logout(callback);
    }

    public static void logout(){
        logout(null);
    }

    /**
     * Deletes the server session and, on success or on a 4xx failure, clears the local sign-out
     * state: the password file and the login data, and on success also the instabot counters.
     */
    public static void logout(final ResponseCallback callback){
        String action = "/usersession";
        String url = RokoMobi.getSettings().apiUrl + action;

        RokoHttp.DELETE(url, new HashMap<String, String>(), new ResponseCallback() {
            @Override
            public void success(Response response) {
                // A success without a body is ignored: local state stays in place and the callback
                // is never called.
                if (response != null && response.body != null) {
                    File fileForDelete = new File(RokoMobi.getInstance().getFilesDir(),
                            RokoMobi.getSettings().getDeviceId()+"p");
                    fileForDelete.delete();
                    RokoAccount.clearLoginData();
                    clearInstabotLimit();
                    RokoLogger.addEvents(new Event("_ROKO.Inactive User"));
                    RokoLogger.updateEventActions();

                    if (callback != null)
                        callback.success(response);
                }
            }

            @Override
            public void failure(Response response) {
                // a 4xx answer means the session is already gone on the server
                if (response.code / 100 == 4) {
                    // Integer division sends every code from 400 to 499 here, for example 404 /
                    // 100 = 4. The callback then receives success, while other codes such as 500
                    // reach callback.failure with local state untouched.
                    File fileForDelete = new File(RokoMobi.getInstance().getFilesDir(),
                            RokoMobi.getSettings().getDeviceId()+"p");
                    fileForDelete.delete();
                    RokoAccount.clearLoginData();
                    RokoLogger.addEvents(new Event("_ROKO.Inactive User"));
                    RokoLogger.updateEventActions();

                    if (callback != null)
                        callback.success(response);
                }
                else {
                    if (callback != null)
                        callback.failure(response);
                }
            }
        });

    }


    /**
     * Removes every preference whose key starts with instabot_counter_. All removals go through
     * one editor that is applied once, so the map returned by getAll is only read while it is
     * iterated.
     */
    private static void clearInstabotLimit(){

        Settings settings = RokoMobi.getSettings();
        SharedPreferences.Editor editor = settings.edit();
        for ( Map.Entry<String, ?> entry : settings.getAll().entrySet()){
            if (entry.getKey().startsWith("instabot_counter_"))
                editor.remove(entry.getKey());
        }
        editor.apply();

    }


    /**
     * Check if user session has been binded on roko server.
     *
     * @return true if no session, or it has been binded to anonymous user
     */
    public static Boolean anonymous(){
        // A null Settings counts as anonymous, as does a null authSession; an empty authSession
        // does not.
        return RokoMobi.getSettings() == null ||
                RokoMobi.getSettings().authSession == null;
    }

    /**
     * User name to use for any user identification
     *
     * @deprecated
     * @return user name after login or set user
     */
    @Deprecated
    public static String getLastUserName() {
        return RokoMobi.getSettings().getString(KEY_LAST_NAME, null);
    }

    /**
     * Name of the cached or stored user, or null when no user is known.
     */
    public static String getUserName(){
        User user = getLoginUser( );
        return user != null ? user.name : null;
    }


    /**
     * Clears the in-memory and stored login data and the auth session, then calls setSessionId, so
     * anonymous() becomes true and setUser can run again.
     */
    static void clearLoginData(){
        mLoginData = null;
        RokoMobi.getSettings().remove(KEY_LOGIN_DATA);
        RokoMobi.getSettings().authSession = null;
        RokoMobi.getSettings().setSessionId();
    }


    /**
     * Endpoint interface passed to RokoHttp.client. Each method returns a Call whose onSuccess and
     * onFailure register the handlers, as loadUserInfo and updateUserCustomProperties use it.
     */
    interface RokoAccountAPI {

        @GET("/usersession/user")
        Call<UserResponse, Response> getUser();

        @PUT("/usersession/user/customProperties")
        Call<Response, Response> updateUserCustomProperties(@Body Map  customProperties);

    }

    /**
     * Callback typed with UserResponse on success and the raw Response on failure, matching what
     * loadUserInfo delivers.
     */
    public interface UserResponseCallback extends Callback<UserResponse, Response>{}

}
