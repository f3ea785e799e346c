/*
 * Sends one login request to the backend and reports the outcome through a caller-supplied
 * callback. The constructor that takes a password makes login() call loginSsoAsync. The email-only
 * constructor leaves the password null, so login() calls loginAsync instead. Both requests carry
 * the email, the device id and the Android platform. The API later calls the anonymous
 * ApiCallback, which passes the response or HTTP status on to LoginCallback along with the
 * caller's tag.
 */
package hu.meldalio.futotars.tasks;

import hu.meldalio.futotars.util.AppLogger;
import hu.meldalio.futotars.util.BackendHelper;
import hu.meldalio.futotarsbackend.ApiCallback;
import hu.meldalio.futotarsbackend.ApiException;
import hu.meldalio.futotarsbackend.api.LoginApi;
import hu.meldalio.futotarsbackend.model.LoginRequest;
import hu.meldalio.futotarsbackend.model.LoginResponse;

import java.util.List;
import java.util.Map;

public class LoginTask {

    /**
     * Receives the outcome of login(); tag is the value given to the constructor, returned
     * unchanged so one callback can serve several tasks.
     */
    public interface LoginCallback {
        void onSuccess(LoginResponse result, int tag);
        void onError(int status, int tag);
    }

    private final String email;
    private final String password;
    private final LoginCallback callback;
    private final int tag;

    public LoginTask(String email, int tag, LoginCallback callback) {
        this.email = email;
        // A null password is what login() later checks to choose the non-SSO endpoint.
        this.password = null;
        this.tag = tag;
        this.callback = callback;
    }

    public LoginTask(String email, String password, int tag, LoginCallback callback) {
        this.email = email;
        this.password = password;
        this.tag = tag;
        this.callback = callback;
    }

    public void login() {
        final LoginApi api = new LoginApi();
        LoginRequest request = new LoginRequest();
        request.setEmail(email);
        request.setDeviceId(BackendHelper.getAndroidId());
        // The request always has a password field, set to an empty string when none was given,
        // while the branch below still tests the null field itself.
        request.setPassword(password != null ? password : "");
        request.setPlatform(LoginRequest.PlatformEnum.ANDROID);

        try {
            if (password != null) {
                api.loginSsoAsync(request, new ApiCallback<LoginResponse>() {
                    @Override
                    public void onFailure(ApiException e, int statusCode, Map<String, List<String>> map) {

                        // The callback may be null; the failure is then only logged, and a success
                        // is dropped.
                        if (callback != null) {
                            callback.onError(statusCode, tag);
                        }

                        // getClass() here is the anonymous callback class, so the log tag names
                        // that inner class rather than LoginTask.
                        AppLogger.logInfo(getClass().getName(), "SSO Login failure. Error Status: " + statusCode + ". Error Message: " + e);
                    }

                    @Override
                    public void onSuccess(LoginResponse t, int statusCode, Map<String, List<String>> map) {
                        if (callback != null) {
                            callback.onSuccess(t, tag);
                        }
                    }

                    // Progress events are ignored; only the final result reaches the caller.
                    @Override
                    public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

                    }

                    @Override
                    public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {

                    }
                });
            } else {
                api.loginAsync(request, new ApiCallback<LoginResponse>() {
                    @Override
                    public void onFailure(ApiException e, int statusCode, Map<String, List<String>> map) {

                        if (callback != null) {
                            callback.onError(statusCode, tag);
                        }

                        AppLogger.logInfo(getClass().getName(), "Login failure. Error Status: " + statusCode + ". Error Message: " + e);
                    }

                    @Override
                    public void onSuccess(LoginResponse t, int statusCode, Map<String, List<String>> map) {
                        if (callback != null) {
                            callback.onSuccess(t, tag);
                        }
                    }

                    @Override
                    public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

                    }

                    @Override
                    public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {

                    }
                });
            }

        } catch (ApiException e) {
            // Only an ApiException thrown while starting the call lands here; it is logged, and
            // the LoginCallback receives neither onSuccess nor onError.
            AppLogger.logInfo(getClass().getName(), e.getMessage(), e);
        }
    }
}
